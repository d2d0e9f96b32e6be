package eu.almevik.morena.wia;

import static org.junit.Assert.assertEquals;

import eu.almevik.morena.Manager;
import eu.almevik.morena.ManagerTest;

import org.junit.Test;

public class WIAManagerTest extends ManagerTest {
	@Override
	protected Manager manager() {
		return WIAManager.getInstance();
	}

	/**
	 * The poll thread lists the devices too; neither caller's sweep may drop a device present.
	 */
	@Test
	public void keepsItsDevicesWhileTwoCallersListThem() throws Exception {
		plug("scanner\tFlatbed", "scanner\tSheetfed");
		Thread other = new Thread(() -> {
			for (int i = 0; i < 20000; i++)
				manager().listDevices();
		});
		other.start();
		for (int i = 0; i < 20000; i++)
			assertEquals(2, manager().listDevices().size());
		other.join();
	}
}
