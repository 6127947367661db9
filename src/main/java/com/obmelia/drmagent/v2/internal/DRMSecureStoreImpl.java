package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMAgentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Interface to the native secure storage. Values are serialized before being
 * handed to the native layer.
 */
public class DRMSecureStoreImpl implements SecureStore {
    
    public DRMSecureStoreImpl() {}
    
    /* ********** Java Implementation ********** */
    
    /**
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public Object put(Object key, Object value) {
        // Keys must be Strings; any other key type fails with ClassCastException before putEntry
        // checks for null.
        return putEntry((String) key, value);
    }
    
    /**
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    @Override
    public boolean containsKey(Object key) {
        DRMUtilities.checkNotNull("key", key);
        // Keys cross to native code as String.getBytes() in the platform default charset, so put,
        // get and remove must encode keys the same way to reach the same entry.
        return nativeIsEntryStored(((String) key).getBytes());
    }
    
    /**
     * @see java.util.Map#get(java.lang.Object)
     */
    @Override
    public Object get(Object key) {
        DRMUtilities.checkNotNull("key", key);
        
        // Retrieve entry as binary data
        byte[] data = nativeRetrieveEntry(((String) key).getBytes());
        // A null from the native layer means no entry; putEntry checks values for null before
        // storing them.
        return data == null ? null : deserialize(data);
    }
    
    private Object putEntry(String key, Object value) {
        DRMUtilities.checkNotNull("key", key);
        DRMUtilities.checkNotNull("value", value);
        
        // The previous value is read first to honour the Map.put return contract. This
        // deserializes the old value, so a stored value that no longer deserializes makes the put
        // throw.
        Object previousValue = null;
        if (containsKey(key)) {
            previousValue = get(key);
        }
        
        nativeStoreEntry(key.getBytes(), serialize(value));
        
        return previousValue;
    }
    
    /**
     * @see java.util.Map#remove(java.lang.Object)
     */
    @Override
    public Object remove(Object key) {
        DRMUtilities.checkNotNull("key", key);
        
        Object previousValue = null;
        if (containsKey(key)) {
            previousValue = get(key);
        }
        
        // The native remove is called whether or not containsKey found an entry; the caller gets
        // the prior value, or null if none was stored.
        nativeRemoveEntry(((String) key).getBytes());
        return previousValue;
    }
    
    /**
     * @see java.util.Map#clear()
     */
    @Override
    public void clear() {
        nativeClearAllEntries();
    }
    
    /*
     * ************************************* Helper Methods
     * *************************************
     */
    
    // Serialize an object
    private static byte[] serialize(Object obj) {
        // Values must be Serializable; any failure is rethrown as DRMAgentException with the cause
        // attached.
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(obj);
            so.flush();
            // Closing the object stream flushes its buffered bytes into bo, and toByteArray still
            // returns them after bo is closed.
            so.close();
            bo.flush();
            bo.close();
            return bo.toByteArray();
        } catch (Exception e) {
            throw new DRMAgentException("Could not serialize object: " + e.getMessage(), e);
        }
    }
    
    // Deserialize an object
    private static Object deserialize(byte[] objectData) {
        try {
            ByteArrayInputStream bi = new ByteArrayInputStream(objectData);
            ObjectInputStream si = new ObjectInputStream(bi);
            // Returns an object of whatever class was serialized; callers cast the result.
            return si.readObject();
        } catch (Exception e) {
            throw new DRMAgentException("Could not deserialize object: " + e.getMessage(), e);
        }
    }
    
    /*
     * ********************************* Remaining Map Interface Methods
     * *********************************
     */
    
    @Override
    public void putAll(Map map) {
        // Entries are stored one at a time, so a failure partway leaves the earlier entries
        // stored.
        for (Object entry : map.entrySet()) {
            Entry mapEntry = (Entry) entry;
            putEntry((String) mapEntry.getKey(), mapEntry.getValue());
        }
    }
    
    @Override
    public Set<String> keySet() {
        // No native call enumerates or counts entries, so views and size queries are not
        // available.
        throw new UnsupportedOperationException("Not supported by API");
    }
    
    @Override
    public Collection<Object> values() {
        throw new UnsupportedOperationException("Not supported by API");
    }
    
    @Override
    public Set<java.util.Map.Entry<String, Object>> entrySet() {
        throw new UnsupportedOperationException("Not supported by API");
    }
    
    @Override
    public int size() {
        throw new UnsupportedOperationException("Not supported by API");
    }
    
    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("Not supported by API");
    }
    
    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("Not supported by API");
    }
    
    // Removes all stored entries.
    private native boolean nativeClearAllEntries();
    
    // Checks if the provided key is associated to an existing entry from
    // storage
    private native boolean nativeIsEntryStored(byte[] key);
    
    // Removes the entry with the provided key from storage
    private native boolean nativeRemoveEntry(byte[] key);
    
    // Retrieves the entry with the provided key from storage, or null if no
    // entry is associated to the key
    private native byte[] nativeRetrieveEntry(byte[] serializedKey);
    
    // Stores the entry with the provided key in storage
    // key : the key to store the entry by
    // value : the value data to store
    private native int nativeStoreEntry(byte[] key, byte[] value);
}
