package ru.ralvitor.rtcore.usb.ccid.tpdut1;

/**
 * What building T=1 I-blocks needs: the next send sequence number and the card's IFSC.
 */
public class ParametersT1 {
    @FunctionalInterface
    public interface SequenceSupplier {
        boolean getNextT1SequenceNumber();
    }

    public final SequenceSupplier sequenceSupplier;
    public final int ifsc;

    public ParametersT1(SequenceSupplier sequenceSupplier, int ifsc) {
        this.sequenceSupplier = sequenceSupplier;
        this.ifsc = ifsc;
    }
}
