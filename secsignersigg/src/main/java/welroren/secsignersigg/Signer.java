package welroren.secsignersigg;

/**
 * Signs with a card's key, made by a {@link ConnectionFactory}.
 */
interface Signer {
}
