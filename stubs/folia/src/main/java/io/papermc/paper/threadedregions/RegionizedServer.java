// Stand-in for Folia's marker class: its presence alone makes a server Folia.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
