/*
 * Marks a device as a camera; it adds nothing to Device.
 */
package eu.almevik.morena;

public interface Camera extends Device {
}
