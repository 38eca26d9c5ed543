/*
 * Abstract base for SMIL time containers; it adds no behaviour of its own to ElementTimeImpl and
 * only passes the owning SMIL element up to the parent constructor.
 */
package si.brirarel.razglednica.mmsService.dom.smil;

import si.brirarel.razglednica.mmsService.org.w3c.dom.smil.ElementTimeContainer;
import si.brirarel.razglednica.mmsService.org.w3c.dom.smil.SMILElement;

public abstract class ElementTimeContainerImpl extends ElementTimeImpl implements ElementTimeContainer {

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    ElementTimeContainerImpl(SMILElement owner) {

        super(owner);

    }

}
