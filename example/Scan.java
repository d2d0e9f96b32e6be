/*
 * Picks an image service, finds the device named by the first argument and fetches one image from
 * it. WIA is asked first and ICA only if WIA is not available. For a scanner, the next six
 * arguments set depth, resolution and frame before the transfer starts. The transfer runs without
 * the device's own UI. The main thread then blocks on a latch until the listener reports the file
 * or the failure.
 */
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.ica.ICAManager;
import eu.almevik.morena.wia.WIAManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Scan NAME [DEPTH DPI X Y WIDTH HEIGHT]: gets an image from the device named.
 */
public class Scan {
	public static void main(String[] args) throws Exception {
		Manager manager = WIAManager.getInstance();
		if (!manager.available())
			manager = ICAManager.getInstance();
		if (!manager.available()) {
			System.out.println("No image service");
			return;
		}
		System.out.println("Image service: " + manager);
		// a live list
		final List<? extends Device> devices = manager.listDevices();
		System.out.println("Devices: " + devices);
		// The listener prints the same live list, so it shows the devices as they are after each
		// change.
		manager.addDeviceListChangedListener(() -> System.out.println("Devices now: " + devices));

		Device device = null;
		// There is no break, so if two devices share the name, the last one in the list is used.
		for (Device d : devices)
			if (d.toString().equals(args[0]))
				device = d;
		if (device == null) {
			System.out.println("No device named " + args[0]);
			return;
		}
		if (device instanceof Scanner) {
			// Holds arguments one to six in order: depth, dpi, x, y, width and height. For
			// example, "Flatbed 8 100 10 20 30 40" scans a 30 by 40 frame at 8 bits and 100 dpi.
			int[] v = new int[6];
			for (int i = 0; i < 6; i++)
				v[i] = Integer.parseInt(args[i + 1]);
			((Scanner) device).setMode(v[0]);
			((Scanner) device).setResolution(v[1]);
			((Scanner) device).setFrame(v[2], v[3], v[4], v[5]);
		}
		// A count of one, because exactly one of the two callbacks is expected to end the
		// transfer.
		final CountDownLatch done = new CountDownLatch(1);
		device.startTransfer(false, new TransferDoneListener() {
			public void transferDone(File file) {
				System.out.println("Got " + file);
				done.countDown();
			}

			public void transferFailed(int code, String message) {
				System.out.println("Failed with code " + code + ": " + message);
				done.countDown();
			}
		});
		// Keeps main from returning, and the program from ending, before a callback has run.
		done.await();
	}
}
