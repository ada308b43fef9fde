package welroren.secsignersigg;

/**
 * A connection to a card's key slot, made by a {@link ConnectionFactory}.
 */
interface CardConnection {
}
