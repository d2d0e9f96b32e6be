package eu.almevik.morena.ica;

/**
 * Constants of the ICA layer.
 */
public interface ICAConstants {
}
