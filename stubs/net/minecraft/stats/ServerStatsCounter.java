// Stand-in for Minecraft's ServerStatsCounter: the counts the server keeps for one player across logins.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
