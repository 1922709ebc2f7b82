/*
 * HashSet of reference entries with linear lookups by logical id, by type plus logical id, or by
 * type plus physical id. Each lookup walks the whole set with an iterator and compares strings
 * with null-aware equality: two nulls match, a null never matches a non-null, and otherwise equals
 * decides.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome;

import java.util.HashSet;
import java.util.Iterator;

public class RWEIdReferenceSet extends HashSet<RWEIdReference> {
	private static final long serialVersionUID = 2649540218754508379L;
	
	/**
	 * Returns a new set, never null, holding every entry whose logical id matches. Passing null
	 * selects the entries with a null logical id, and no match gives an empty set.
	 */
	public RWEIdReferenceSet getWithLogicalId(String logicalId) {
		RWEIdReferenceSet ret = new RWEIdReferenceSet();
		Iterator<RWEIdReference> it = this.iterator();
		for (;it.hasNext();) {
			RWEIdReference ref = it.next();
			String ref_logicalId = ref.getLogicalId();
			if (   (ref_logicalId != null && logicalId == null)  
				|| (ref_logicalId == null && logicalId != null)
				|| (ref_logicalId != null && logicalId != null && !ref_logicalId.equals(logicalId)) ) {
				continue;
			}
			ret.add(ref);
		}
		return ret;
	}
	
	/**
	 * Returns the first entry whose type and logical id both match, or null. When several entries
	 * match, which one is returned depends on HashSet iteration order.
	 */
	public RWEIdReference getWithTypeLogicalId(String type, String logicalId) {
		Iterator<RWEIdReference> it = this.iterator();
		for (;it.hasNext();) {
			RWEIdReference ref = it.next();		
			String ref_type = ref.getType();
			String ref_logicalId = ref.getLogicalId();
			if (   (  (ref_type == null && type != null) 
					|| (ref_type != null && type == null)
					|| (ref_type != null && type != null && !ref_type.equals(type)) )
				|| (  (ref_logicalId != null && logicalId == null) 
					|| (ref_logicalId == null && logicalId != null) 
					|| (ref_logicalId != null && logicalId != null && !ref_logicalId.equals(logicalId)) ) ) {
				continue;
			}
			return ref;
		}
		return null;
	}
	
	/**
	 * Same matching as the method above but against the physical id, which is held here in the
	 * variable ref_logicalId.
	 */
	public RWEIdReference getWithTypePhysicalId(String type, String physicalId) {
		Iterator<RWEIdReference> it = this.iterator();
		for (;it.hasNext();) {
			RWEIdReference ref = it.next();		
			String ref_type = ref.getType();
			String ref_logicalId = ref.getPhysicalId();
			if (   (  (ref_type == null && type != null) 
					|| (ref_type != null && type == null)
					|| (ref_type != null && type != null && !ref_type.equals(type)) )
				|| (  (ref_logicalId != null && physicalId == null) 
					|| (ref_logicalId == null && physicalId != null) 
					|| (ref_logicalId != null && physicalId != null && !ref_logicalId.equals(physicalId)) ) ) {
				continue;
			}
			return ref;
		}
		return null;
	}
	

}
