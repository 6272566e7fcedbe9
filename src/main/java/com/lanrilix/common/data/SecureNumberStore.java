/*
 * Holds a long together with a second encoded copy, AA*amount+BB, where AA in [1,10] and BB in
 * [1,1000] are random per instance. Reads decode that copy and overwrite the plain field whenever
 * the two differ. Example: with AA=3 and BB=7, setValue(5) stores 22; if amount is later changed
 * to 9, getValue restores (22-7)/3 = 5.
 */
package com.lanrilix.common.data;

import java.io.Serializable;

public class SecureNumberStore implements Serializable
{
	private static final long	serialVersionUID	= -6894345065938524714L;
	private long				amount;
	private long				checkNum;
	private final int			AA					= (int) (Math.random() * 10 + 1);													// [1, 10]
	private final int			BB					= (int) (Math.random() * 1000 + 1);												// [1, 1000]

	public SecureNumberStore()
	{
		calcCheckNum();
	}

	public SecureNumberStore(long value)
	{
		setValue(value);
	}

	private void calcCheckNum()
	{
		checkNum = AA * amount + BB;
	}

	private void checkAmount()
	{
		if (amount != (checkNum - BB) / AA)
		{
			synchronized (this)
			{
				amount = (checkNum - BB) / AA;
			}
		}
	}

	public final long getValue()
	{
		checkAmount();
		return amount;
	}

	public final int getValueAsInt()
	{
		checkAmount();
		return (int) amount;
	}

	public final synchronized void setValue(long amount)
	{
		this.amount = amount;
		calcCheckNum();
	}

	public final synchronized void add(long earned)
	{
		setValue(getValue() + earned);
	}
}
