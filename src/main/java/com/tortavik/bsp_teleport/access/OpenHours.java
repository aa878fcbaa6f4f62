package com.tortavik.bsp_teleport.access;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Daily open windows on the real clock, in minutes of the day, in the zone of the server config
 * {@code portals.timeZone}. Written as {@code HH:MM-HH:MM} windows joined by ",".
 */
public record OpenHours(List<Window> windows) {

    /** Most windows one schedule holds. */
    private static final int MAX = 4;

    /** One window that runs through the whole day. */
    public static final OpenHours ALL_DAY = new OpenHours(List.of(new Window(0, 1440)));

    /**
     * Open from {@code open} until {@code close} (exclusive), minutes of the day; close may be 1440.
     * An open after the close runs past midnight, and equal ends are open all day.
     */
    public record Window(int open, int close) {
    }

    public OpenHours {
        windows = List.copyOf(windows);
    }

    /** These windows, or null when there are none, more than {@link #MAX}, or one off the clock. */
    @Nullable
    public static OpenHours of(List<Window> windows) {
        if (windows.isEmpty() || windows.size() > MAX) return null;
        for (Window w : windows) {
            if (w.open() < 0 || w.open() >= 1440 || w.close() < 0 || w.close() > 1440) return null;
        }
        return new OpenHours(windows);
    }

    /** Reads {@link #encode}'s text, or typed windows such as "8:00-12:00,13:00-20:00"; null when it does not read. */
    @Nullable
    public static OpenHours parse(String text) {
        List<Window> out = new ArrayList<>();
        for (String part : text.split(",")) {
            String[] ends = part.split("-", -1);
            if (ends.length != 2) return null;
            int open = minute(ends[0]);
            int close = minute(ends[1]);
            if (open < 0 || close < 0) return null;
            out.add(new Window(open, close));
        }
        return of(out);
    }

    /** "9:05" or "09:05" as a minute of the day, "24:00" included; -1 when it does not read. */
    private static int minute(String text) {
        String[] hm = text.trim().split(":", -1);
        if (hm.length != 2 || hm[1].length() != 2) return -1;
        try {
            int h = Integer.parseInt(hm[0]);
            int m = Integer.parseInt(hm[1]);
            return h < 0 || m < 0 || m > 59 || h * 60 + m > 1440 ? -1 : h * 60 + m;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String encode() {
        return windows.stream().map(w -> hhmm(w.open()) + "-" + hhmm(w.close())).collect(Collectors.joining(","));
    }

    public String describe() {
        return encode().replace(",", ", ");
    }

    public boolean isOpen(int minute) {
        for (Window w : windows) {
            if (PortalCoreBlockEntity.inWindow(minute, w.open(), w.close())) return true;
        }
        return false;
    }

    /** The first minute of the day, from {@code minute} on, at which it is open. */
    public int nextOpen(int minute) {
        return first(minute, true);
    }

    /** The first minute of the day, from {@code minute} on, at which it is shut; -1 when open all day. */
    public int closesAt(int minute) {
        return first(minute, false);
    }

    /** The first minute of the day, from {@code minute} on, at which {@link #isOpen} is {@code open}; -1 when none. */
    private int first(int minute, boolean open) {
        for (int i = 0; i < 1440; i++) {
            if (isOpen((minute + i) % 1440) == open) return (minute + i) % 1440;
        }
        return -1;
    }

    /** Both schedules' windows in one, or null when they do not fit in one. */
    @Nullable
    public OpenHours plus(@Nullable OpenHours other) {
        if (other == null) return null;
        List<Window> both = new ArrayList<>(windows);
        both.addAll(other.windows());
        return of(both);
    }

    /** Without the window at {@code index}. */
    public OpenHours without(int index) {
        List<Window> rest = new ArrayList<>(windows);
        rest.remove(index);
        return new OpenHours(rest);
    }

    /** The minute of the day now, in {@link #zone()}. */
    public static int now() {
        LocalTime time = LocalTime.now(zone());
        return time.getHour() * 60 + time.getMinute();
    }

    public static String hhmm(int minute) {
        return PortalCoreBlockEntity.hhmm(minute);
    }

    /** The zone of {@code portals.timeZone}; this machine's zone when it is empty or names no zone. */
    public static ZoneId zone() {
        String id = TeleportConfig.getOr(TeleportConfig.PORTAL_TIME_ZONE, "").trim();
        try {
            return id.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(id);
        } catch (DateTimeException e) {
            return ZoneId.systemDefault();
        }
    }
}
