/*
 * Keeps six read/write flags for owner, group and everyone as bits of one int, which the getters
 * test and the setters set or clear through toggle. merge combines two sets by bitwise OR.
 * toString and getQuaternary render the same bits as a string and as a three-digit number.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTPermissions;

public final class MTPermissionsImpl implements MTPermissions {
	
	/**
	 * Owner, group and all each take two adjacent bits, read low and write high, which
	 * getQuaternary relies on when it masks and shifts each pair.
	 */
	private static final int OWNER_READ = 0b000001; // 1 decimal
	private static final int OWNER_WRITE = 0b000010; // 2 decimal
	private static final int GROUP_READ = 0b000100; // 4 decimal
	private static final int GROUP_WRITE = 0b001000; // 8 decimal
	private static final int ALL_READ = 0b010000; // 16 decimal
	private static final int ALL_WRITE = 0b100000; // 32 decimal
	
	private int permission = 0b011111;
	
	/**
	 * Copies through the interface getters, so any MTPermissions implementation works and only its
	 * six flags carry over.
	 */
	public MTPermissionsImpl(MTPermissions other) {
		this(other.isOwnerRead(), other.isOwnerWrite(), other.isGroupRead(), other.isGroupWrite(), other.isAllRead(), other.isAllWrite());
	}
	
	/**
	 * Stores the int unchanged; bits above the six flags are kept and count in getInt, equals and
	 * hashCode, though no getter reads them.
	 */
	public MTPermissionsImpl(int permission) {
		this.permission = permission;
	}
	
	public MTPermissionsImpl(boolean ownerRead, boolean ownerWrite, boolean groupRead, boolean groupWrite, boolean allRead, boolean allWrite) {
		this.setOwnerRead(ownerRead);
		this.setOwnerWrite(ownerWrite);
		this.setGroupRead(groupRead);
		this.setGroupWrite(groupWrite);
		this.setAllRead(allRead);
		this.setAllWrite(allWrite);
	}
	
	@Override
	public boolean isOwnerRead() {
		return (this.permission & OWNER_READ) != 0;
	}
	
	@Override
	public boolean isOwnerWrite() {
		return (this.permission & OWNER_WRITE) != 0;		
	}
	
	@Override
	public boolean isGroupRead() {
		return (this.permission & GROUP_READ) != 0;
	}
	
	@Override
	public boolean isGroupWrite() {
		return (this.permission & GROUP_WRITE) != 0;
	}
	
	@Override
	public boolean isAllRead() {
		return (this.permission & ALL_READ) != 0;
	}
	
	@Override
	public boolean isAllWrite() {
		return (this.permission & ALL_WRITE) != 0;
	}



	public void setOwnerRead(boolean value) {
		toggle(OWNER_READ, value);
	}
	
	public void setOwnerWrite(boolean value) {
		toggle(OWNER_WRITE, value);
	}
	
	public void setGroupRead(boolean value) {
		toggle(GROUP_READ, value);
	}
	
	public void setGroupWrite(boolean value) {
		toggle(GROUP_WRITE, value);
	}
	
	public void setAllRead(boolean value) {
		toggle(ALL_READ, value);
	}
	
	public void setAllWrite(boolean value) {
		toggle(ALL_WRITE, value);
	}

	
	public int getInt() {
		return this.permission;
	}

	/**
	 * Union of both sets of rights, e.g. 0b000011 | 0b010000 gives 0b010011, shown as rw--r-
	 * (301); a new object is returned and neither input changes.
	 */
	public MTPermissions merge(MTPermissionsImpl permission) {
		return merge(this, permission);
	}
		
	public static MTPermissions merge(MTPermissionsImpl p1, MTPermissionsImpl p2) {
		return new MTPermissionsImpl(p1.permission | p2.permission);
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.isOwnerRead() ? "r" : "-");
		buffer.append(this.isOwnerWrite() ? "w" : "-");
		buffer.append(this.isGroupRead() ? "r" : "-");
		buffer.append(this.isGroupWrite() ? "w" : "-");
		buffer.append(this.isAllRead() ? "r" : "-");
		buffer.append(this.isAllWrite() ? "w" : "-");		
		buffer.append(String.format(" (%s)", this.getQuaternary()));
		return buffer.toString();
	}
	
	/**
	 * OR sets the bit, and AND with the complement clears it, e.g. clearing OWNER_WRITE from 3
	 * leaves 1.
	 */
	private void toggle(int field, boolean value) {
		if(value)
			this.permission |= field;
		else
			this.permission &= (~field);
	}
	
	/**
	 * Turns each pair into a digit from 0 to 3 (read 1, write 2) and places them as decimal
	 * hundreds, tens and units: 0b011111 gives 3, 3 and 1, so 331.
	 */
	public int getQuaternary() {
		int owner  = this.permission & 0b000011;
		int group = (this.permission & 0b001100) >> 2;
		int all = (this.permission & 0b110000) >> 4;
		return 100 * owner + 10 * group + all;
	}

	
	/**
	 * Only another MTPermissionsImpl can be equal; another MTPermissions implementation with the
	 * same flags compares false.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof MTPermissionsImpl)
			return ((MTPermissionsImpl)obj).permission == this.permission;
		return false;
	}
	
	/**
	 * Depends only on permission, which keeps it consistent with equals: 29*7 + permission, so 31
	 * hashes to 234.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 29 * hash + permission;
		return hash;
	}
	
}
