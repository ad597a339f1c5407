package nop.tool;

/**
 * A record with a user defined sequence in its public field "order" (1...n).
 * See {@link OrderHandler}.
 */
public interface OrderedRecord {

    /**
     * @return position in the sequence
     */
    long getOrder();

    /**
     * @param order new position in the sequence
     */
    void setOrder(long order);

    /**
     * give a new record the next free position (usually via an OrderHandler).
     */
    void setNextOrder();
}
