/*
 * Presents a native string vector as a java.util.List by forwarding each operation to an
 * OctopusJNI call that carries the stored native pointer. AbstractList builds iteration and
 * equality on top of get, size and the mutators. An instance either owns its vector, freeing it in
 * delete or finalize, or only borrows one.
 */
package com.iqiyi.octopus;

/**
 * SWIG wrapper of the native std::vector&lt;std::string&gt; the Octopus API takes lists of URLs in.
 */
public class StringList extends java.util.AbstractList<String> implements java.util.RandomAccess {
	/**
	 * Native address of the vector, set to zero once delete has run.
	 */
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected StringList(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(StringList obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@SuppressWarnings("deprecation")
	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				// The ownership flag is cleared before the native free, so a second delete or the
				// finalizer cannot free the vector twice. The method is synchronized so that two
				// threads cannot both pass these checks.
				swigCMemOwn = false;
				OctopusJNI.delete_StringList(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public StringList(String[] initialElements) {
		this();
		// Reserving the final size first spares the vector repeated growth while elements are
		// appended.
		reserve(initialElements.length);
		for (String element : initialElements) {
			add(element);
		}
	}

	public StringList(Iterable<String> initialElements) {
		this();
		for (String element : initialElements) {
			add(element);
		}
	}

	public String get(int index) {
		return doGet(index);
	}

	public String set(int index, String e) {
		return doSet(index, e);
	}

	public boolean add(String e) {
		// Bumping modCount makes iterators inherited from AbstractList fail fast on a concurrent
		// change.
		modCount++;
		doAdd(e);
		return true;
	}

	public void add(int index, String e) {
		modCount++;
		doAdd(index, e);
	}

	public String remove(int index) {
		modCount++;
		return doRemove(index);
	}

	protected void removeRange(int fromIndex, int toIndex) {
		modCount++;
		doRemoveRange(fromIndex, toIndex);
	}

	public int size() {
		return doSize();
	}

	public StringList() {
		this(OctopusJNI.new_StringList__SWIG_0(), true);
	}

	public StringList(StringList other) {
		// The source list is passed with its pointer so it stays reachable during the native copy.
		// This list owns the new copy.
		this(OctopusJNI.new_StringList__SWIG_1(StringList.getCPtr(other), other), true);
	}

	public long capacity() {
		return OctopusJNI.StringList_capacity(swigCPtr, this);
	}

	public void reserve(long n) {
		OctopusJNI.StringList_reserve(swigCPtr, this, n);
	}

	public boolean isEmpty() {
		return OctopusJNI.StringList_isEmpty(swigCPtr, this);
	}

	public void clear() {
		OctopusJNI.StringList_clear(swigCPtr, this);
	}

	public StringList(int count, String value) {
		this(OctopusJNI.new_StringList__SWIG_2(count, value), true);
	}

	private int doSize() {
		return OctopusJNI.StringList_doSize(swigCPtr, this);
	}

	private void doAdd(String x) {
		OctopusJNI.StringList_doAdd__SWIG_0(swigCPtr, this, x);
	}

	private void doAdd(int index, String x) {
		OctopusJNI.StringList_doAdd__SWIG_1(swigCPtr, this, index, x);
	}

	private String doRemove(int index) {
		return OctopusJNI.StringList_doRemove(swigCPtr, this, index);
	}

	private String doGet(int index) {
		return OctopusJNI.StringList_doGet(swigCPtr, this, index);
	}

	private String doSet(int index, String val) {
		return OctopusJNI.StringList_doSet(swigCPtr, this, index, val);
	}

	private void doRemoveRange(int fromIndex, int toIndex) {
		OctopusJNI.StringList_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
	}
}
