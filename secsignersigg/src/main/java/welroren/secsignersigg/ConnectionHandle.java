package welroren.secsignersigg;

/**
 * Hands out a connection and is told when it is no longer needed.
 */
interface ConnectionHandle
{
	/**
	 * Returns the connection.
	 */
	ConnectorSettings getConnection();

	/**
	* Inform that the connection is no longer needed.
	*/
	void release();
}
