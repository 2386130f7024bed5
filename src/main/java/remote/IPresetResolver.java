/*
 * Binder-style interface with one call that maps a named preset to an ObjectHandle.
 */
package remote;

import android.os.IInterface;

import handle.ObjectHandle;

public interface IPresetResolver extends IInterface{
	ObjectHandle resolvePreset(ObjectHandle requestPackage, String presetName, int length, ObjectHandle responsePackage);

}
