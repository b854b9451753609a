/*
 * Base for memory functional units: each instance owns a 65536-word int array, address and base
 * registers that subclasses read and update, and read and write counters. Every constructor adds
 * the instance to a static registry. printInfo walks that registry to print a per-unit access
 * table, resetInfo uses it to zero all counters, and deleteInfo replaces it with an empty list.
 */
package zentaren.components;

import java.util.ArrayList;
import java.util.List;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.Core;

public abstract class Memory extends SimpleFU
{
	static final int MEMORYSIZE = 65536;
	/**
	 * Valid indexes are 0 to 65535; a base-relative index outside that range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	int[] memory = new int[MEMORYSIZE];
	
	// Unit's state
	int address = 0;
	int base = 0;
	private static IOFacility memaccess= IOManager.get().acquiref("memaccess","stdout","stdin");

	public Memory(Core c, int chipSize, int priority, String name)
	{
		super(c, chipSize, priority, name);
		allMemory.add(this);
	}

	public Memory(Core c, int chipSize, int priority, String name, int inports, int outports)
	{
		super(c, chipSize, priority, name, inports, outports);
		allMemory.add(this);
	}




	//
	//  statistics
	//
	int numWrite=0;
	int numRead=0;


	public int getNumWrite() {
		return numWrite;
	}


	public int getNumRead() {
		return numRead;
	}

	public double[] getMeasuredValues()
	{
		// The order is maximum token queue length, then reads, then writes.
		return new double[]{getMaxTokenQueueLength(),numRead,numWrite};
	}

	public void resetMemAccessInfo()
	{
		numWrite = 0;
		numRead = 0;
	}
	  /**
	   * Classifies a cycle by whether it produced output: a queued outputData counts as a read,
	   * none as a write.
	   */
	  void updateMemAccStatistic()
	  {
		  if (outputData != null)
			  incNumRead();
		  else
			  incNumWrite();
	  }
	
	
	void incNumRead()
	{
		incNumRead(1);
	}
	void incNumRead(int inc)
	{
		numRead+=inc;
	}
	void incNumWrite()
	{
		incNumWrite(1);
	}
	void incNumWrite(int inc)
	{
		numWrite+=inc;
	}

	//
	//  class data
	//
	private static List<Memory> allMemory = new ArrayList<Memory>();

	public static void printInfo()
	{
		//		[-]%[m].[n]c
		printTableHeader(memaccess, "the memory access statistics");
		String[] head = {"FU","READ","WRITE"};
		Memory[] items = allMemory.toArray(new Memory[0]);
		int[] colWeights = new int[head.length];
		int nameWeight=head[0].length(),numReadWeight=0,numWriteWeight=0;
		{
			int j=0;
			for (Memory mem:items)
			{
				nameWeight = Math.max(nameWeight, mem.getName().length());
				numReadWeight = Math.max(numReadWeight, Integer.toString(mem.getNumRead()).length());
				numWriteWeight = Math.max(numWriteWeight, Integer.toString(mem.getNumWrite()).length());
			}

			// Columns get slack beyond their widest entry. A longest name of 12 characters gives
			// max(15, 13) = 15, and a 4-digit read count gives max(8, 5) = 8.
			colWeights[j++] = Math.max(nameWeight*5/4, nameWeight+1);
			colWeights[j++] = Math.max(numReadWeight*2, head[1].length()+1);
			colWeights[j] = Math.max(numWriteWeight*2, head[2].length()+1);
		}
		for (int i=0;i<head.length;i++)
		{
			memaccess.printf("%-"+ colWeights[i] + (i==head.length-1?"s\n":"s"),head[i]);
		}
		for (int i=0;i<items.length;i++)
		{
			int j=0;
			memaccess.printf("%-"+ colWeights[j++] + "s",items[i].getName());
			memaccess.printf("%-"+ colWeights[j++] + "s",items[i].getNumRead());
			memaccess.printf("%-"+ colWeights[j] + "s\n",items[i].getNumWrite());
		}
	}
	
	public static void resetInfo()
	{
		for (Memory mem : allMemory)
		{
			mem.resetMemAccessInfo();
		}
	}

	public static void deleteInfo()
	{
        // Replaces rather than clears the list, so a list returned earlier by getRegisteredMem
        // keeps the old entries.
        allMemory=new ArrayList<Memory>();
	}

	public static List<Memory> getRegisteredMem()
	{
		return allMemory;
	}



}
