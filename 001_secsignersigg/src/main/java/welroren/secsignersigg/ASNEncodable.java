package welroren.secsignersigg;

/**
 * Marker interface for encodable ASN.1 objects.
 */

interface ASNEncodable {
}
