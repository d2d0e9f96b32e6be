/*
 * Shared cases that each subclass runs against the manager its manager() returns. plug writes
 * tab-separated device lines to the file named by STUB_DEVICES, then polls listDevices until
 * exactly those names are listed. transfer starts a transfer and turns the callback into a File or
 * an Integer code. The tests check listing, change notices, scan output, camera photos and failure
 * codes.
 */
package eu.almevik.morena;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The jobs of a manager and its devices, run against the stand-in image service of stubs/.
 */
public abstract class ManagerTest {
	/**
	 * STUB_DEVICES must be set, since Paths.get throws on null and the class then fails to load.
	 */
	private static final Path DEVICES = Paths.get(System.getenv("STUB_DEVICES"));
	private static final Path PHOTO = DEVICES.resolveSibling("photo.jpg");
	private static final String SCANNER = "scanner\tFlatbed";
	/**
	 * A camera line's third field is the path of the photo that the device hands over.
	 */
	private static final String CAMERA = "camera\tPocket\t" + PHOTO;

	protected abstract Manager manager();

	/**
	 * Plugs in the devices of these lines, takes all others away, and waits until they are listed.
	 */
	protected Map<String, Device> plug(String... lines) throws Exception {
		Set<String> names = new HashSet<String>();
		for (String line : lines)
			names.add(line.split("\t")[1]);
		Files.write(DEVICES, Arrays.asList(lines));
		assertTrue(manager().available());
		// Polls at most 50 times, 100 ms apart, about five seconds, for the service to see the new
		// file.
		for (int i = 0; i < 50; i++) {
			Map<String, Device> devices = new HashMap<String, Device>();
			// Copies the list because it is live and may change while being walked.
			for (Device device : new ArrayList<Device>(manager().listDevices()))
				devices.put(device.toString(), device);
			if (devices.keySet().equals(names))
				return devices;
			Thread.sleep(100);
		}
		fail("listed: " + manager().listDevices());
		return null;
	}

	/**
	 * The file transferred, or the error code of the failure.
	 */
	private Object transfer(Device device) throws Exception {
		// Receives either a File or an Integer code. poll gives null after ten seconds, so a
		// caller's cast or comparison then fails.
		final BlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
		device.startTransfer(false, new TransferDoneListener() {
			public void transferDone(File file) {
				result.add(file);
			}

			public void transferFailed(int code, String message) {
				result.add(code);
			}
		});
		return result.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void listsScannersAndCameras() throws Exception {
		Map<String, Device> devices = plug(SCANNER, CAMERA);
		assertTrue(devices.get("Flatbed") instanceof Scanner);
		assertTrue(devices.get("Pocket") instanceof Camera);
	}

	@Test
	public void tellsListenersOfDevicesTakenAwayAndPluggedIn() throws Exception {
		plug(SCANNER, CAMERA);
		final Semaphore changes = new Semaphore(0);
		// Each change releases one permit, so each tryAcquire needs at least one notice within
		// five seconds.
		manager().addDeviceListChangedListener(() -> changes.release());
		plug(SCANNER);
		assertTrue(changes.tryAcquire(5, TimeUnit.SECONDS));
		plug(SCANNER, CAMERA);
		assertTrue(changes.tryAcquire(5, TimeUnit.SECONDS));
	}

	@Test
	public void scansAtDepthResolutionAndFrame() throws Exception {
		Scanner scanner = (Scanner) plug(SCANNER).get("Flatbed");
		scanner.setMode(8);
		scanner.setResolution(100);
		scanner.setFrame(10, 20, 30, 40);
		File file = (File) transfer(scanner);
		byte[] data = Files.readAllBytes(file.toPath());
		String header = "P5\n30 40\n255\n";
		assertEquals(header, new String(data, 0, header.length(), "US-ASCII"));
		// At depth 8 each pixel is one byte. That gives a 13-character header plus 30 × 40 = 1200
		// bytes, 1213 in total.
		assertEquals(header.length() + 30 * 40, data.length);
	}

	@Test
	public void takesAPhotoOffACamera() throws Exception {
		byte[] photo = { 1, 2, 3 };
		Files.write(PHOTO, photo);
		File file = (File) transfer(plug(CAMERA).get("Pocket"));
		assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
		assertTrue(file.getName().endsWith(".jpg"));
	}

	@Test
	public void reportsFailedTransfersWithTheirCodes() throws Exception {
		Scanner scanner = (Scanner) plug(SCANNER).get("Flatbed");
		scanner.setMode(12);
		// 2 is boxed to Integer, so this passes only if transferFailed added that code.
		assertEquals(2, transfer(scanner));
		// A photo that cannot be read fails with a plain exception
		Device camera = plug("camera\tPocket\tmissing.jpg").get("Pocket");
		assertEquals(-1, transfer(camera));
		// The previous plug took the scanner away, so its old handle is now expected to fail with
		// code 1.
		assertEquals(1, transfer(scanner));
	}
}
