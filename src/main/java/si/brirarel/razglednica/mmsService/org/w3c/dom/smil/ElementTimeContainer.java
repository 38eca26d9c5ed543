package si.brirarel.razglednica.mmsService.org.w3c.dom.smil;

/**
 * A SMIL element that holds timed children.
 */
public interface ElementTimeContainer {
}
