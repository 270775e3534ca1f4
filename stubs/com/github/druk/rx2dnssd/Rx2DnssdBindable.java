// Stand-in for the rx2dnssd library (com.github.andriydruk:rx2dnssd). The device's mDNS service is
// a host this machine doesn't have, so this keeps a process-wide table of registered services
// instead: register adds one (at this machine's loopback address) until its subscription is
// disposed; browse emits the matching ones, later ones, and a lost copy when one goes; resolve and
// queryRecords fill in port and address from the table.
package com.github.druk.rx2dnssd;

import android.content.Context;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.functions.Consumer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Rx2DnssdBindable implements Rx2Dnssd {

    private static final Map<BonjourService, BonjourService> REGISTERED = new LinkedHashMap<>();
    private static final List<Consumer<BonjourService>> BROWSERS = new ArrayList<>();

    /**
     * The context is unused here, whereas the library's class binds through it to the device's
     * mDNS service; every instance of this stub shares the same static table.
     */
    public Rx2DnssdBindable(Context context) {
    }

    @Override
    public Flowable<BonjourService> register(BonjourService service) {
        return Flowable.create(emitter -> {
            BonjourService registered = new BonjourService.Builder(0, 0, service.getServiceName(),
                    service.getRegType(), service.getDomain())
                    .port(service.getPort())
                    .inet4Address((Inet4Address) InetAddress.getLoopbackAddress())
                    .build();
            synchronized (REGISTERED) {
                REGISTERED.put(registered, registered);
                announce(registered, 0);
            }
            emitter.setCancellable(() -> {
                synchronized (REGISTERED) {
                    REGISTERED.remove(registered);
                    announce(registered, BonjourService.LOST);
                }
            });
            emitter.onNext(registered);
        }, BackpressureStrategy.BUFFER);
    }

    @Override
    public Flowable<BonjourService> browse(String regType, String domain) {
        return Flowable.create(emitter -> {
            Consumer<BonjourService> browser = found -> {
                if (found.getRegType().equals(regType) && found.getDomain().equals(domain)) {
                    emitter.onNext(found);
                }
            };
            synchronized (REGISTERED) {
                for (BonjourService service : REGISTERED.keySet()) {
                    browser.accept(seen(service, 0));
                }
                BROWSERS.add(browser);
            }
            emitter.setCancellable(() -> {
                synchronized (REGISTERED) {
                    BROWSERS.remove(browser);
                }
            });
        }, BackpressureStrategy.BUFFER);
    }

    @Override
    public FlowableTransformer<BonjourService, BonjourService> resolve() {
        return upstream -> upstream.map(service -> lookUp(service, false));
    }

    @Override
    public FlowableTransformer<BonjourService, BonjourService> queryRecords() {
        return upstream -> upstream.map(service -> lookUp(service, true));
    }

    private static void announce(BonjourService service, int flags) throws Exception {
        for (Consumer<BonjourService> browser : new ArrayList<>(BROWSERS)) {
            browser.accept(seen(service, flags));
        }
    }

    // as browsing sees a service: name, type and domain only
    private static BonjourService seen(BonjourService service, int flags) {
        return new BonjourService.Builder(flags, 0, service.getServiceName(), service.getRegType(),
                service.getDomain()).build();
    }

    private static BonjourService lookUp(BonjourService service, boolean withAddress) {
        BonjourService registered;
        synchronized (REGISTERED) {
            registered = REGISTERED.get(service);
        }
        if (service.isLost() || registered == null) {
            return service;
        }
        // Only the port and the IPv4 loopback address stored at registration are filled in; the
        // host name, IPv6 address and TXT records that the library's resolve and query can supply
        // stay empty in this stub.
        return new BonjourService.Builder(service.getFlags(), 0, service.getServiceName(), service.getRegType(),
                service.getDomain())
                .port(registered.getPort())
                .inet4Address(withAddress ? registered.getInet4Address() : null)
                .build();
    }
}
