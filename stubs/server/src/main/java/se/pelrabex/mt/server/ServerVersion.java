// Stand-in for the repository server's version number (major.minor.build).
package se.pelrabex.mt.server;

import java.io.Serializable;

public class ServerVersion implements Comparable<ServerVersion>, Serializable {

    private static final long serialVersionUID = 1L;

    private final int major;
    private final int minor;
    private final int build;

    public ServerVersion(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    /** A client talks to servers of its own major and minor version; builds may differ. */
    public boolean isCompatibleWith(ServerVersion other) {
        return other != null && major == other.major && minor == other.minor;
    }

    @Override
    public int compareTo(ServerVersion o) {
        int c = Integer.compare(major, o.major);
        if (c == 0) {
            c = Integer.compare(minor, o.minor);
        }
        return c != 0 ? c : Integer.compare(build, o.build);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ServerVersion && compareTo((ServerVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        return (major * 1000 + minor) * 1000 + build;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }
}
