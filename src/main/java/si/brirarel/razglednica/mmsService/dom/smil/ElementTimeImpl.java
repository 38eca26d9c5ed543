package si.brirarel.razglednica.mmsService.dom.smil;

import si.brirarel.razglednica.mmsService.org.w3c.dom.smil.SMILElement;

/**
 * Timing of one SMIL element; the element is kept as its owner.
 */
public abstract class ElementTimeImpl {

    final SMILElement mSmilElement;

    ElementTimeImpl(SMILElement owner) {
        mSmilElement = owner;
    }

}
