// Stand-in for the rx2dnssd library (com.github.andriydruk:rx2dnssd), which no registry serves:
// a DNS-SD service as browse, resolve and query fill it in. Parcelable, so it travels as an Intent
// extra; equal by name, type and domain.
package com.github.druk.rx2dnssd;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * Unlike rx2dnssd's class, this stub keeps no host name or TXT records, its Builder cannot set an
 * IPv6 address (only the parcel code fills one in), and ifIndex has no getter.
 */
public class BonjourService implements Parcelable {

    public static final int LOST = 1 << 8;

    private final int flags;
    private final int ifIndex;
    private final String serviceName;
    private final String regType;
    private final String domain;
    private final int port;
    private final Inet4Address inet4Address;
    private final Inet6Address inet6Address;

    private BonjourService(Builder builder) {
        flags = builder.flags;
        ifIndex = builder.ifIndex;
        serviceName = builder.serviceName;
        regType = builder.regType;
        domain = builder.domain;
        port = builder.port;
        inet4Address = builder.inet4Address;
        inet6Address = builder.inet6Address;
    }

    public int getFlags() {
        return flags;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getRegType() {
        return regType;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public Inet4Address getInet4Address() {
        return inet4Address;
    }

    public Inet6Address getInet6Address() {
        return inet6Address;
    }

    public boolean isLost() {
        return (flags & LOST) == LOST;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BonjourService)) return false;
        BonjourService that = (BonjourService) o;
        return Objects.equals(serviceName, that.serviceName) && Objects.equals(regType, that.regType)
                && Objects.equals(domain, that.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceName, regType, domain);
    }

    @Override
    public String toString() {
        return "BonjourService{name='" + serviceName + "', type='" + regType + "', domain='" + domain
                + "', port=" + port + ", inet4=" + inet4Address + ", lost=" + isLost() + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelFlags) {
        dest.writeInt(flags);
        dest.writeInt(ifIndex);
        dest.writeString(serviceName);
        dest.writeString(regType);
        dest.writeString(domain);
        dest.writeInt(port);
        dest.writeByteArray(inet4Address == null ? null : inet4Address.getAddress());
        dest.writeByteArray(inet6Address == null ? null : inet6Address.getAddress());
    }

    public static final Creator<BonjourService> CREATOR = new Creator<BonjourService>() {
        @Override
        public BonjourService createFromParcel(Parcel in) {
            Builder builder = new Builder(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString())
                    .port(in.readInt());
            builder.inet4Address = (Inet4Address) address(in.createByteArray());
            builder.inet6Address = (Inet6Address) address(in.createByteArray());
            return builder.build();
        }

        @Override
        public BonjourService[] newArray(int size) {
            return new BonjourService[size];
        }
    };

    private static InetAddress address(byte[] bytes) {
        try {
            return bytes == null ? null : InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static class Builder {
        private final int flags;
        private final int ifIndex;
        private final String serviceName;
        private final String regType;
        private final String domain;
        private int port;
        private Inet4Address inet4Address;
        private Inet6Address inet6Address;

        public Builder(int flags, int ifIndex, String serviceName, String regType, String domain) {
            this.flags = flags;
            this.ifIndex = ifIndex;
            this.serviceName = serviceName;
            this.regType = regType;
            this.domain = domain;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder inet4Address(Inet4Address inet4Address) {
            this.inet4Address = inet4Address;
            return this;
        }

        public BonjourService build() {
            return new BonjourService(this);
        }
    }
}
