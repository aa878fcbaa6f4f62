package com.tortavik.bsp_teleport.access;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * One requirement on a destination. Rules are cumulative: all of them must hold to enter.
 * {@code value} and {@code count} carry the rule's parameter (a rank, node or item id, an amount, or
 * the opening hours); {@code consume} marks an ITEM rule whose items are used up.
 *
 * <p>Stored as {@code KIND|value|count|consume}; parsing tolerates missing parts.
 */
public record AccessRule(Kind kind, String value, int count, boolean consume) {
  /** Most rules per destination; {@link #add} refuses to add past it. */
  public static final int MAX = 8;

  /**
   * Kind names are stored as text. Renaming one makes parse return null, so parseList drops stored
   * rules of that kind.
   */
  public enum Kind {RANK, ITEM, NODE, COINS, PIECES, TOKEN, TIME}

  public String describe() {
    return switch (kind) {
      case RANK -> "rank " + value;
      // The shown count has the same floor of one that the checks use.
      case ITEM -> "item " + value + " x" + Math.max(1, count) + (consume ? " (used up)" : "");
      case NODE -> "node " + value;
      case COINS -> "coins " + count;
      case PIECES -> "pieces " + count;
      case TOKEN -> "token";
      case TIME -> "time " + value.replace(",", ", ");
    };
  }

  /** The hours of a TIME rule, null for other kinds or a value that does not parse. */
  @Nullable
  public OpenHours hours() {
    return kind == Kind.TIME ? OpenHours.parse(value) : null;
  }

  /**
   * {@code rules} with {@code rule} added, or null when the rule is null or will not fit. A TIME rule
   * is merged into an existing TIME rule instead of being added.
   */
  @Nullable
  public static List<AccessRule> add(List<AccessRule> rules, @Nullable AccessRule rule) {
    if (rule == null) return null;
    List<AccessRule> out = new ArrayList<>(rules);
    if (rule.kind() == Kind.TIME) {
      // A new TIME rule merges into the first rule whose hours parse, and the merge never counts
      // against MAX.
      for (int i = 0; i < out.size(); i++) {
        OpenHours have = out.get(i).hours();
        if (have == null) continue;
        OpenHours joined = have.plus(rule.hours());
        // If the hours cannot be joined, the whole add is refused and the list is left alone.
        if (joined == null) return null;
        out.set(i, new AccessRule(Kind.TIME, joined.encode(), 0, false));
        return out;
      }
    }
    if (out.size() >= MAX) return null;
    out.add(rule);
    return out;
  }

  public String serialize() {
    // Example: an ITEM rule for three items to be used up is stored as "ITEM|<id>|3|true".
    return kind.name() + '|' + value + '|' + count + '|' + consume;
  }

  @Nullable
  public static AccessRule parse(String text) {
    // The limit of 4 puts everything after the third '|' into the consume part.
    String[] p = text.split("\\|", 4);
    Kind kind;
    try {
      kind = Kind.valueOf(p[0]);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int count = 0;
    try {
      // A missing or unreadable count becomes 0, and the rule is kept.
      count = p.length > 2 ? Integer.parseInt(p[2]) : 0;
    } catch (NumberFormatException ignored) {
    }
    // A missing value becomes "" and a missing consume becomes false, so "TOKEN" alone parses.
    return new AccessRule(kind, p.length > 1 ? p[1] : "", count, p.length > 3 && Boolean.parseBoolean(p[3]));
  }

  public static String serializeList(List<AccessRule> rules) {
    StringBuilder sb = new StringBuilder();
    for (AccessRule r : rules) {
      if (sb.length() > 0) sb.append(';');
      sb.append(r.serialize());
    }
    return sb.toString();
  }

  public static List<AccessRule> parseList(String text) {
    List<AccessRule> out = new ArrayList<>();
    if (text == null || text.isEmpty()) return out;
    // Parts with an unknown kind are skipped without a word, and the rest load.
    for (String part : text.split(";")) {
      AccessRule r = parse(part);
      if (r != null) out.add(r);
    }
    return out;
  }

  /** Build a rule from typed parts; null when the parts do not make a rule. */
  @Nullable
  public static AccessRule of(String kindWord, String value, int count, boolean consume) {
    Kind kind;
    try {
      // Typed kinds ignore case and surrounding spaces.
      kind = Kind.valueOf(kindWord.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      return null;
    }
    String v = value.trim();
    return switch (kind) {
      case RANK, NODE -> v.isEmpty() ? null : new AccessRule(kind, v, 0, false);
      // An ITEM rule always stores at least one item.
      case ITEM -> v.isEmpty() ? null : new AccessRule(kind, v, Math.max(1, count), consume);
      case COINS, PIECES -> count <= 0 ? null : new AccessRule(kind, "", count, false);
      case TOKEN -> new AccessRule(kind, "", 0, false);
      case TIME -> {
        OpenHours h = OpenHours.parse(v);
        // The hours are stored in their encoded form, not as typed.
        yield h == null ? null : new AccessRule(kind, h.encode(), 0, false);
      }
    };
  }
}
