package ru.ralvitor.rtcore.bluetooth.device.exception;

/**
 * Ошибка, возникающая, когда данные не были отправлены или были неправильно интерпретированы.
 */
public class BadDataBtException extends BtException {
    /**
     * Carries only a message; no cause can be attached through this constructor.
     */
    public BadDataBtException(String description) {
        super(description);
    }
}
