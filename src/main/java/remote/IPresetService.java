/*
 * Binder-style interface to fetch a named preset as an ObjectHandle and to read an int by key.
 */
package remote;

import android.os.IInterface;

import handle.ObjectHandle;

public interface IPresetService extends IInterface{

	ObjectHandle fetchPreset(ObjectHandle request, String presetName,
                    int length);

	int queryInt(ObjectHandle request,  String key, boolean isShared);
}
