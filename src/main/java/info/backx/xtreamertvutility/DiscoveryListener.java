package info.backx.xtreamertvutility;

/**
 * Called on the discovery thread, once per address record received.
 */
public interface DiscoveryListener {
/**
 * called when discovery finds a server
 * @param server is the description of the server
 */
	public void foundServer(ServerDescription server);
	
}
