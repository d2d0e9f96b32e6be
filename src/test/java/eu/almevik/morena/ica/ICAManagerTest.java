/*
 * Runs the shared ManagerTest cases against ICAManager.getInstance().
 */
package eu.almevik.morena.ica;

import eu.almevik.morena.Manager;
import eu.almevik.morena.ManagerTest;

public class ICAManagerTest extends ManagerTest {
	@Override
	protected Manager manager() {
		return ICAManager.getInstance();
	}
}
