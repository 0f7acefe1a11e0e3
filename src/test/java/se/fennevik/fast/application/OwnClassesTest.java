/*
 * Maps plain Java classes with getters and setters onto FAST through hand-written app types and
 * lets the factory derive templates from those app types alone. A list of orders goes through one
 * encoder and a second decoder, and since the classes have no equals, the originals and the
 * decoded copies are compared through TestSupport.describe, which walks their fields recursively.
 */
package se.fennevik.fast.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.fennevik.fast.TestSupport.describe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.fennevik.fast.TestSupport;
import se.fennevik.fast.io.FastCodecFactory;

/**
 * Own Java classes described by app types, with templates made from the app types.
 */
class OwnClassesTest {

    /**
     * Plain bean with boxed values so that null can stand for an absent Qty; Instrument is nested
     * as a group and legs as a sequence.
     */
    public static class Order {
        private String symbol;
        private Integer qty;
        private Instrument instrument;
        private List<Leg> legs;

        public String getSymbol() { return symbol; }
        public void setSymbol(String symbol) { this.symbol = symbol; }
        public Integer getQty() { return qty; }
        public void setQty(Integer qty) { this.qty = qty; }
        public Instrument getInstrument() { return instrument; }
        public void setInstrument(Instrument instrument) { this.instrument = instrument; }
        public List<Leg> getLegs() { return legs; }
        public void setLegs(List<Leg> legs) { this.legs = legs; }
    }

    public static class Instrument {
        private String isin;

        public String getIsin() { return isin; }
        public void setIsin(String isin) { this.isin = isin; }
    }

    public static class Leg {
        private Long size;

        public Long getSize() { return size; }
        public void setSize(Long size) { this.size = size; }
    }

    /**
     * Ids are null, so types are linked only by name: the Group field names the app type
     * Instrument and the Sequence names Leg with GROUP elements. The boolean flag is true on Qty
     * and Instrument, the two values the second test order leaves null.
     */
    private static List<AppType> apptypes() {
        return Arrays.asList(
                new AppType(null, "Order", Order.class, Order::new, Arrays.asList(
                        new AppField.StringAscii(null, "Symbol", false, Order::getSymbol, Order::setSymbol),
                        new AppField.UInt32(null, "Qty", true, Order::getQty, Order::setQty),
                        new AppField.Group(null, "Instrument", true, Order::getInstrument, Order::setInstrument, "Instrument"),
                        new AppField.Sequence(null, "Legs", false, Order::getLegs, Order::setLegs, AppField.Type.GROUP, "Leg"))),
                new AppType(null, "Instrument", Instrument.class, Instrument::new, Collections.singletonList(
                        new AppField.StringUnicode(null, "Isin", false, Instrument::getIsin, Instrument::setIsin))),
                new AppType(null, "Leg", Leg.class, Leg::new, Collections.singletonList(
                        new AppField.Int64(null, "Size", false, Leg::getSize, Leg::setSize))));
    }

    /**
     * Instrument is created only for a non-null isin, so a null isin gives an order with no
     * instrument.
     */
    private static Order order(String symbol, Integer qty, String isin, long... sizes) {
        Order order = new Order();
        order.setSymbol(symbol);
        order.setQty(qty);
        if (isin != null) {
            order.setInstrument(new Instrument());
            order.getInstrument().setIsin(isin);
        }
        // Legs is always a list, empty when no sizes are passed, never null.
        order.setLegs(new ArrayList<>());
        for (long size : sizes) {
            Leg leg = new Leg();
            leg.setSize(size);
            order.getLegs().add(leg);
        }
        return order;
    }

    @Test
    void ownObjectsRoundTripThroughTemplatesMadeFromAppTypes() throws Exception {
        FastCodecFactory factory = FastCodecFactory.createFastCodecFactory(apptypes());
        // Covers two legs including a negative size, an order with null qty, no instrument and no
        // legs, and a leg at Long.MAX_VALUE for the Int64 field.
        List<Order> orders = Arrays.asList(order("ABC", 10, "SE0000000001", 1, -2), order("ABC", null, null),
                order("XYZ", 11, "SE0000000002", Long.MAX_VALUE));

        // Comparing describe strings checks every field, since Order, Instrument and Leg have no
        // equals of their own.
        assertEquals(describe(orders), describe(TestSupport.roundTrip(factory, orders)));
    }
}
