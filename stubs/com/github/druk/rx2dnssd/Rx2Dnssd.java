// Stand-in for the rx2dnssd library (com.github.andriydruk:rx2dnssd): DNS-SD register, browse,
// resolve and query as RxJava 2 streams.
package com.github.druk.rx2dnssd;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

public interface Rx2Dnssd {

    Flowable<BonjourService> register(BonjourService service);

    Flowable<BonjourService> browse(String regType, String domain);

    FlowableTransformer<BonjourService, BonjourService> resolve();

    FlowableTransformer<BonjourService, BonjourService> queryRecords();
}
