package si.brirarel.razglednica.mmsService.org.w3c.dom.smil;

/**
 * An element of a SMIL document.
 */
public interface SMILElement {
}
