// Stand-in for the RxBus2 library (com.michaelflisar:rxbus2): where bus events are delivered.
package com.michaelflisar.rxbus2.rx;

public enum RxBusMode {
    Main
}
