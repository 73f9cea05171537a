/*
 * A server record that can be serialized and shown as a list row, and whose identity is its id
 * alone. getOption builds the connection config text by placing fixed management directives before
 * the stored client text.
 */
package huu.phong.streamvpn.model;

import android.content.Context;

import java.io.Serializable;

public class Server implements Serializable, Content {
    public long id;
    public String client;
    public String address;
    public String country;
    public String flag;
    public int percent;
    public boolean active;

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof Server)) {
            return false;
        }
        // Only id is compared, so two servers that differ in address, country or any other field
        // are still equal.
        Server command = (Server) o;
        return id == command.id;
    }

    /**
     * Equal servers share the id, so the hash comes from it alone.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    /**
     * Negative ids mark local entries; for example, -1 is local, while 0 and above are not.
     */
    public boolean isLocal() {
        return id < 0;
    }

    public String getOption(Context context) {
        // The management socket is a file named mgmtsocket in the app cache directory; client is
        // appended after the last newline, so its own lines follow the directives unchanged.
        return new StringBuilder("management ").append(context.getCacheDir().getAbsolutePath())
                .append("/")
                .append("mgmtsocket")
                .append(" unix\n")
                .append("management-client\n")
                .append("management-hold\n")
                .append("connect-retry 2 300\n")
                .append("machine-readable-output\n")
                .append("ifconfig-nowarn\n")
                .append(client)
                .toString();
    }

    @Override
    public int getType() {
        return CONTENT_TYPE;
    }
}
