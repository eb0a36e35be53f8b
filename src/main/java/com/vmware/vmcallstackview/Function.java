/*
 * Describes one function symbol by name, start address, size, tag and vcpu, plus the inclusive
 * range of indexes into a disassembly list that the disassembly view reads. Equality uses address,
 * size, tag and name but not vcpu, and the hash uses only the name, so equal objects always hash
 * alike. Ordering is by tag and then by unsigned address, so it can return 0 for functions that
 * are not equal.
 */
package com.vmware.vmcallstackview;

public class Function implements Comparable
{
   public final String name;
   public final long address;
   public final long size;
   public final String tag;
   public final int vcpu;
   /**
    * -1 until set; the view reads both as an inclusive index range.
    */
   int disassemblyStartNdx = -1;
   int disassemblyEndNdx = -1;

   Function(String name, long address, long size)
   {
      this.name = name;
      this.address = address;
      this.size = size;
      this.tag = "";
      this.vcpu = 0;
   }

   Function(String name, long address, long size, String tag)
   {
      this.name = name;
      this.address = address;
      this.size = size;
      this.tag = tag;
      this.vcpu = 0;
   }

   Function(String name, long address, long size, String tag, int vcpu)
   {
      this.name = name;
      this.address = address;
      this.size = size;
      this.tag = tag;
      this.vcpu = vcpu;
   }

   public boolean has64BitAddrs()
   {
      // Parses 0xffffffff as a long, so an address above it in unsigned order reports 64-bit
      // addresses.
      long maxuint = Long.valueOf("ffffffff", 16);
      return (CallStackUtil.compareLongUnsigned(this.address, maxuint) > 0);
   }

   @Override
   public int hashCode()
   {
      return name.hashCode();
   }

   /**
    * The tag must match exactly and xip must lie in the half-open span from address to address
    * plus size, compared as signed longs.
    */
   public boolean inFunc(long xip, String tag)
   {
      return this.tag.equals(tag) && xip >= address && xip < (address + this.size);
   }

   public boolean equals(Function other)
   {
      return other.address == this.address &&
             other.size == this.size &&
             other.tag.equals(this.tag) &&
             other.name.equals(this.name);
   }

   @Override
   public boolean equals(Object other)
   {
      // A null or non-Function argument fails the instanceof test and gives false.
      return other instanceof Function && equals((Function)other);
   }

   public int compareTo(Function other)
   {
      int tagCompare = this.tag.compareTo(other.tag);
      if (tagCompare != 0) {
         return tagCompare;
      }

      return CallStackUtil.compareLongUnsigned(this.address, other.address);
   }

   @Override
   public int compareTo(Object other)
   {
      return this.compareTo((Function)other);
   }

   public String getName()
   {
      return name;
   }
}
