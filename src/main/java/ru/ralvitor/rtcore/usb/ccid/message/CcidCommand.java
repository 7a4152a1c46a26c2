package ru.ralvitor.rtcore.usb.ccid.message;

import java.util.Objects;

/**
 * CCID command message types. Each command is sent by host and executed by reader.
 * These commands are used to configure reader, on hardware and software levels,
 * to manage communication with Security Element (SE), to handle messages for TPDU/APDU-oriented
 * protocols.
 */
public enum CcidCommand {
    /**
     * Byte.parseByte accepts only hex values up to 7F. Every command code here fits, but a code of
     * 80 or above would throw NumberFormatException and needs a (byte) cast, as in CcidResponse.
     */
    PC_to_RDR_IccPowerOn(Byte.parseByte("62", 16), CcidResponse.RDR_to_PC_DataBlock),
    PC_to_RDR_IccPowerOff(Byte.parseByte("63", 16), CcidResponse.RDR_to_PC_SlotStatus),
    PC_to_RDR_GetSlotStatus(Byte.parseByte("65", 16), CcidResponse.RDR_to_PC_SlotStatus),
    PC_to_RDR_XfrBlock(Byte.parseByte("6F", 16), CcidResponse.RDR_to_PC_DataBlock),
    PC_to_RDR_GetParameters(Byte.parseByte("6C", 16), CcidResponse.RDR_to_PC_Parameters),
    PC_to_RDR_ResetParameters(Byte.parseByte("6D", 16), CcidResponse.RDR_to_PC_Parameters),
    PC_to_RDR_SetParameters(Byte.parseByte("61", 16), CcidResponse.RDR_to_PC_Parameters),
    PC_to_RDR_Escape(Byte.parseByte("6B", 16), CcidResponse.RDR_to_PC_Escape),
    PC_to_RDR_IccClock(Byte.parseByte("6E", 16), CcidResponse.RDR_to_PC_SlotStatus),
    PC_to_RDR_T0APDU(Byte.parseByte("6A", 16), CcidResponse.RDR_to_PC_SlotStatus),
    PC_to_RDR_Secure(Byte.parseByte("69", 16), CcidResponse.RDR_to_PC_DataBlock),
    PC_to_RDR_Mechanical(Byte.parseByte("71", 16), CcidResponse.RDR_to_PC_SlotStatus),
    PC_to_RDR_Abort(Byte.parseByte("72", 16), CcidResponse.RDR_to_PC_SlotStatus),
    PC_to_RDR_SetDataRateAndClockFrequency(Byte.parseByte("73", 16),
            CcidResponse.RDR_to_PC_DataRateAndClockFrequency);

    private final byte mValue;
    /**
     * Message type that a reply to this command is expected to carry.
     */
    private final CcidResponse mResponse;

    CcidCommand(final byte value, final CcidResponse response) {
        mValue = value;
        mResponse = Objects.requireNonNull(response);
    }

    public byte getValue() {
        return mValue;
    }

    /**
     * Return the corresponding response type.
     */
    public CcidResponse getCcidResponse() {
        return mResponse;
    }
}
