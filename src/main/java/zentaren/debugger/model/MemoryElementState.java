/*
 * Captures one memory element inside a memory port snapshot: its entity id, value bits, type,
 * buffer bits, dirty flag and, for wide elements, a second value half. Values are boxed Longs so a
 * value that is not known stays null and is rendered as question marks. equals and hashCode
 * compare every field except parent, so matching elements under different ports count as equal.
 */
package zentaren.debugger.model;

import java.io.Serializable;

public class MemoryElementState implements Serializable {

	private static final long serialVersionUID = -681349654688189023L;

	private final MemoryPortState parent;

	private String entityId;

	/**
	 * Holds the upper half when wide is set, otherwise the whole value.
	 */
	private Long valueBits;

	private int type;

	private Long bufferBits;

	private boolean dirty;
	
	private Long valueBitsWide;
	
	private boolean wide;
	
	public MemoryElementState(final MemoryPortState parent) {
		this.parent = parent;
	}

	public MemoryPortState getParent() {
		return parent;
	}

	/**
	 * A wide element prints both halves as sixteen hex digits with valueBits first, e.g. 1 and 0xA
	 * give 0x000000010000000A; a null half prints as ????????.
	 */
	public String getReadableBits() {
		if (wide) {
			return "0x" + getReadableBits(valueBits) + getReadableBits(valueBitsWide);
		} else {
			return "0x" + getReadableBits(valueBits);
		}
	}

	/**
	 * Formats the lower 32 bits as eight upper-case hex digits, or question marks if unknown.
	 */
	private String getReadableBits(final Long bits) {
		if (bits == null) {
			return "????????";
		}

		// Long.toHexString treats the value as unsigned, so a negative value yields sixteen digits
		// and only the last eight survive the trim, e.g. -1 becomes FFFFFFFF.
		String hex = Long.toHexString(bits).toUpperCase();

		if (hex.length() > 8) {
			hex = hex.substring(hex.length() - 8);
		}

		// Left-pads with zeros to eight digits, e.g. A becomes 0000000A.
		return "00000000".substring(hex.length()) + hex;
	}

	/**
	 * For wide elements, combines both halves into one value (valueBits being the upper half).
	 */
	public Long getFullValueBits() {
		if (wide) {
			if (valueBits != null && valueBitsWide != null) {
				// Shifts valueBits into the upper 32 bits and ORs in the lower half, e.g.
				// valueBits 1 and valueBitsWide 0xA give 0x10000000A; if either half is null the
				// result is null.
				return (valueBits << 32) | valueBitsWide; 
			} else {
				return null;
			}
		} else {
			return valueBits;
		}
	}
	
	public void setValueBits(final Long valueBits) {
		this.valueBits = valueBits;
	}
	
	public void setValueBitsWide(final Long valueBitsWide) {
		this.valueBitsWide = valueBitsWide;
	}
	
	public Long getBufferBits() {
		return bufferBits;
	}

	public void setBufferBits(final Long bufferBits) {
		this.bufferBits = bufferBits;
	}

	public boolean isWide() {
		return wide;
	}

	public void setWide(boolean wide) {
		this.wide = wide;
	}

	public int getType() {
		return type;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(final boolean dirty) {
		this.dirty = dirty;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(final String entityId) {
		this.entityId = entityId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bufferBits == null) ? 0 : bufferBits.hashCode());
		result = prime * result + (dirty ? 1231 : 1237);
		result = prime * result + ((entityId == null) ? 0 : entityId.hashCode());
		result = prime * result + type;
		result = prime * result + ((valueBits == null) ? 0 : valueBits.hashCode());
		result = prime * result + ((valueBitsWide == null) ? 0 : valueBitsWide.hashCode());
		result = prime * result + (wide ? 1231 : 1237);						
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MemoryElementState other = (MemoryElementState) obj;
		if (bufferBits == null) {
			if (other.bufferBits != null)
				return false;
		} else if (!bufferBits.equals(other.bufferBits))
			return false;
		if (dirty != other.dirty)
			return false;
		if (entityId == null) {
			if (other.entityId != null)
				return false;
		} else if (!entityId.equals(other.entityId))
			return false;					
		if (type != other.type) {
			return false;
		}
		if (valueBits == null) {
			if (other.valueBits != null)
				return false;
		} else if (!valueBits.equals(other.valueBits))
			return false;
		if (valueBitsWide == null) {
			if (other.valueBitsWide != null)
				return false;
		} else if (!valueBitsWide.equals(other.valueBitsWide))
			return false;
		if (wide != other.wide) {
			return false;
		}
		return true;
	}

}
