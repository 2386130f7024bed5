package handle;

/**
 * An opaque reference that the preset interfaces in remote hand across.
 */
public class ObjectHandle {
}
