package com.tridium.edgeIo.point;

import com.tridium.edgeIo.enums.BEdgeIoCalcTypeEnum;
import com.tridium.edgeIo.enums.BEdgeIoModeEnum;
import com.tridium.edgeIo.messages.BEdgeIoMessageTypeEnum;
import com.tridium.edgeIo.messages.EdgeIoMessage;
import com.tridium.edgeIo.messages.InitAnalog;
import com.tridium.edgeIo.messages.PointMessage;
import com.tridium.edgeIo.messages.UpdateCount;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

/**
 * BEdgeIoPulseInputProxyExt is the Niagara proxy extension for EdgeIo pulse
 * input point.
 *
 */
//@formatter:off
@NiagaraType
@NiagaraProperties(
  {  
     @NiagaraProperty(
       name = "total",
       type = "long",
       defaultValue = "0",
       flags = 1
      ),
     @NiagaraProperty(
       name = "calcType",
       type = "BEdgeIoCalcTypeEnum",
       defaultValue = "BEdgeIoCalcTypeEnum.DEFAULT"
     ),
     @NiagaraProperty(
       name = "rate",
       type = "double",
       defaultValue = "0.0",
       flags = 3
     ), 
     @NiagaraProperty(
       name = "rateScale",
       type = "float",
       defaultValue = "1.0f",
       facets = { @Facet(name = "BFacets.PRECISION", value = "BInteger.make(5)") }
     ), 
     @NiagaraProperty(
       name = "rateInterval",
       type = "BRelTime",
       defaultValue = "BRelTime.makeSeconds(60)",
       facets = { 
    		      @Facet(name = "BFacets.SHOW_MILLISECONDS", value = "BBoolean.FALSE"),
    		      @Facet(name = "BFacets.MIN", value = "BRelTime.make(1000)")
    		      }
     ), 
     @NiagaraProperty(
       name = "rateWindows",
       type = "int",
       defaultValue = "6",
       facets = { @Facet(name = "BFacets.MIN", value = "BInteger.make(2)") }
     ), 
     @NiagaraProperty(
       name = "rateCalcTime",
       type = "BAbsTime",
       flags = 3,
       defaultValue = "BAbsTime.DEFAULT"
     ) 
  }
)
@NiagaraAction(
		       name = "calcRate",
		       flags = 4
		      )
// @formatter:on
public class BEdgeIoPulseInputProxyExt extends BEdgeIoProxyExt 
{
	public static final String RECALCULATE_RATE = "recalculateRate";
	public static final String SET_COUNT = "set";
	public static final String RESET = "reset";

	// A snapshot of the running total and the clock ticks at the moment of capture; pairs of
	// snapshots give the rate.
	class Sample
	{
		public Sample() {}
		
		/**
		 * Passing true captures immediately, so the sample is never left holding zero ticks and
		 * count.
		 */
		public Sample(boolean cap)
		{
			if (cap) { capture(); }
		}

		public void capture()
		{
			ticks = Clock.ticks();
		    count = getTotal();
		}
		
		long ticks;
		long count;
	}

	/*-
	total Property
	 -*/

	/** Slot for the {@code total} property. */
	public static final Property total = newProperty(1, 0, null);
	
	/** Get the {@code total} property. */
	public long getTotal()				{ return getLong(total); }
	
	/** Set the {@code total} property. */
	public void setTotal(long v)
	{ 
		setLong(total, v, null); 
	}

	/*-
	calcType Property
	 -*/
	 
	/** Slot for the {@code calcType} property. */
	public static final Property calcType = newProperty(0, BEdgeIoCalcTypeEnum.DEFAULT, null);

	/** Get the {@code calcType} property. */
	public BEdgeIoCalcTypeEnum getCalcType() { return (BEdgeIoCalcTypeEnum) get(calcType); }

	/** Set the {@code calcType} property. */
	public void setCalcType(BEdgeIoCalcTypeEnum v) { set(calcType, v, null); }

	/*-
	rate Property
	 -*/
	
	/** Slot for the {@code rate} property. */
	public static final Property rate = newProperty(3, 0.0, null);

	/** Get the {@code rate} property. */
	public double getRate() { return getDouble(rate); }

	/** Set the {@code rate} property. */
	public void setRate(double v) { setDouble(rate, v, null); }

	/*-
	rateScale Property
	 -*/

	/** Slot for the {@code rateScale} property. */
	public static final Property rateScale = newProperty(0, 1.0f, BFacets.make("precision", BInteger.make(5)));

	/** Get the {@code rateScale} property. */
	public float getRateScale() { return getFloat(rateScale); }

	/** Set the {@code rateScale} property. */
	public void setRateScale(float v) { setFloat(rateScale, v, null); }

	/*-
	rateInterval Property
	 -*/

	/** Slot for the {@code rateInterval} property. */
	public static final Property rateInterval = newProperty(0, BRelTime.makeSeconds(60),
			BFacets.make(BFacets.make("showMilliseconds", BBoolean.FALSE), BFacets.make("min", BRelTime.make(1000L))));

	/** Get the {@code rateInterval} property. */
	public BRelTime getRateInterval() { return (BRelTime) get(rateInterval); }

	/** Set the {@code rateInterval} property. */
	public void setRateInterval(BRelTime v) { set(rateInterval, v, null); }

	/*-
	rateWindows Property
	 -*/

	/** Slot for the {@code rateWindows} property. */
	public static final Property rateWindows = newProperty(0, 6, BFacets.make("min", BInteger.make(2)));

	/** Get the {@code rateWindows} property. */
	public int getRateWindows() { return getInt(rateWindows); }

	/** Set the {@code rateWindows} property. */
	public void setRateWindows(int v) { setInt(rateWindows, v, null); }

	/*-
	rateCalcTime Property
	 -*/

	/** Slot for the {@code rateCalcTime} property. */
	public static final Property rateCalcTime = newProperty(3, BAbsTime.DEFAULT, null);

	/** Get the {@code rateCalcTime} property. */
	public BAbsTime getRateCalcTime() { return (BAbsTime) get(rateCalcTime); }

	/** Set the {@code rateCalcTime} property. */
	public void setRateCalcTime(BAbsTime v) { set(rateCalcTime, v, null); }

	/*-
	calcRate Action
	 -*/

	/** Slot for the {@code calcRate} action. */
	public static final Action calcRate = newAction(4, null);

	/** 
	 * Invoke the {@code calcRate} action, which calculates and sets the
	 * {@code rate} property.
	 */
	public void calcRate() { invoke(calcRate, null, null); }

	// --------------------------------------------------------------------------
	// Type
	// --------------------------------------------------------------------------

	@Override
	public Type getType()
	{
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BEdgeIoPulseInputProxyExt.class);

	// --------------------------------------------------------------------------
	// ProxyExt Overrides 
	// --------------------------------------------------------------------------

	/**
	 * changed callback
	 *
	 * @param p      the original property changed that generated the event
	 * @param cx     callback context
	 */
	@Override
	public void changed(Property p, Context cx)
	{
		super.changed(p, cx);
		// Changes made while the component is stopped are ignored; initProxy picks the current
		// calc type when the proxy starts.
		if ( !isRunning() )
		{
			return;
		}
		// Switching the calc type tears down the old strategy first, so its clock ticket or added
		// action does not outlive it.
		if ( p == calcType )
		{
    		if ( calc != null )
    		{
    			calc.cleanupType();
    		}
    		calc = chooseCalc(getCalcType());
    		if ( calc != null )
    		{
    			calc.initType();
    		}
		}
		else
		{
			if ( calc != null )
			{
				calc.changed(p);
			}
		}
	}

	@Override
	public boolean isPulseInput()
	{
		return true;
	}

	@Override
	protected void sendInit()
	{
		// The point mode tag is mapped onto the EdgeIo mode enum, and its ordinal is what the init
		// message carries.
		int mode = BEdgeIoModeEnum.make(getPointMode().getTag()).getOrdinal();
		InitAnalog init = new InitAnalog(getPointId(), mode);
		getEdgeIoNetwork().sendMessage(init);
	}

	@Override
	protected void sendStop()
	{
		PointMessage stop = new PointMessage(BEdgeIoMessageTypeEnum.stopAnalog, getPointId());
		getEdgeIoNetwork().sendMessage(stop);
	}

	@Override
	public void receiveUpdate(EdgeIoMessage msg)  
	{
		// Only count updates are meaningful for a pulse input; any other message type is logged
		// and dropped.
		if (msg instanceof UpdateCount)
		{
			UpdateCount update = (UpdateCount) msg;
			if ( calc != null ) { calc.updateCount(update.value); }
		}
		else
		{
			log.severe("The Message received is not UpdateCount message");
		}
	}

	@Override
	protected void initProxy()
	{
		try
		{
			// The set and reset actions are added to the parent point only once, so restarting the
			// proxy does not duplicate them.
			if ( getParentPoint().getAction(SET_COUNT) == null )
			{
				getParentPoint().add(SET_COUNT, new BEdgeIoSetCountAction());
			}
			if ( getParentPoint().getAction(RESET) == null )
			{
				getParentPoint().add(RESET, new BEdgeIoResetAction());
			}
		}
		catch(Exception e)
		{
			log.severe("BEdgeIoPulseInputProxyExt unable to add action SetCountAction");
		}
		// The calc is chosen after the actions exist; the Trigger type adds its own recalculate
		// action in initType.
		calc = chooseCalc(getCalcType());
		if ( calc != null )
		{
			calc.initType();
		}
	}

	// --------------------------------------------------------------------------
	// Access Methods 
	// --------------------------------------------------------------------------

	/**
	 * The recalculate rate action call-back.
	 */
	public void doCalcRate()
	{
		if ( calc != null )
		{
			calc.calculateRate();
		}
	}

	// Sends the new count to the device, mirrors it in total, then restarts the calc so that no
	// rate spans the jump in count.
	public void doSetCount(long count)
	{
		UpdateCount upd = new UpdateCount(getPointId(), count);
		getEdgeIoNetwork().sendMessage(upd);
		setTotal(count);
		if ( calc != null )
		{
			calc.restart();
		}
	}

	// --------------------------------------------------------------------------
	// Private Methods 
	// --------------------------------------------------------------------------

	private Calc chooseCalc(BEdgeIoCalcTypeEnum ctype)
	{
		// The mapping depends on enum ordinals: 0 Count, 1 FixedWindow, 2 SlidingWindow, 3
		// Trigger. Any other ordinal leaves calc null, and no updates or rates are processed.
		switch(ctype.getOrdinal())
		{
			case 0: return new Count();
			case 1: return new FixedWindow();
			case 2: return new SlidingWindow();
			case 3: return new Trigger();
			default: return null;
		}
	}

	//--------------------------------------------------------------------------
	// Calculation classes
	//--------------------------------------------------------------------------

	abstract class Calc
	{
	    public abstract void initType();

	    public void cleanupType() {}

	    public void changed(Property p) {}

	    /**
	     * Marks the point stale until the next device count arrives and re-bases the samples.
	     */
	    public void restart()
	    {
	    	wait4Update = true;
	    	setStale(true, null);
	    }

	    public void updateCount(long cnt)  
	    { 
	    	setTotal(cnt);
	    	if ( wait4Update )
	    	{
	    		doRestart();
	    		wait4Update = false;
	    	}
		}

	    void doRestart() {}

	    public void calculateRate() {}

		boolean wait4Update = true;
	}

	// Reports the accumulated count as the proxy value, offset by the total present when the type
	// was selected.
	class Count extends Calc
	{
	    long initCount;

		public void initType()
		{
			initCount = BEdgeIoPulseInputProxyExt.this.getTotal();
		}

	    /**
	     * A set or reset makes the device count absolute again, so the offset is dropped. The
	     * stale flag is not set for this type.
	     */
	    public void restart()
	    {
	    	initCount = 0;
	    }

	    public void updateCount(long count)
	    { 
	    	long totCnt = count + initCount;
	    	BEdgeIoPulseInputProxyExt.this.setTotal(totCnt);
			BEdgeIoPulseInputProxyExt.this.updateProxy(totCnt);
	    }
	}

	// Computes the rate only when the recalculateRate action is invoked, over the time since the
	// previous invocation.
	class Trigger extends Calc
	{
		public void initType()
		{
			try
			{
				if ( getParentPoint().getAction(RECALCULATE_RATE) == null )
				{
					getParentPoint().add(RECALCULATE_RATE, new BEdgeIoRecalcRateAction());
				}
			}
			catch(Exception e)
			{
				log.severe("BEdgeIoPulseInputProxyExt unable to add action RecalcRateAction");
			}
			restart();
		}

		public void cleanupType()
		{
			BEdgeIoPulseInputProxyExt.this.getParentPoint().remove(RECALCULATE_RATE);
		}

	    public void doRestart()
	    {
		    oldestSmpl.capture();
	    }

	    public void calculateRate()
	    {
	    	if ( wait4Update ) { return; }
	    	BEdgeIoPulseInputProxyExt.this.doCalculateRate(oldestSmpl, currSmpl);
	    	// After the swap, the sample just captured becomes the baseline for the next call.
	    	Sample s = currSmpl;
	    	currSmpl = oldestSmpl;
	    	oldestSmpl = s;
	    }

	    private Sample currSmpl = new Sample();
	    private Sample oldestSmpl = new Sample();
	}

	// Computes the rate once per rateInterval, from the count change over the whole interval.
	class FixedWindow extends Calc
	{
		public void initType()
		{
			restart();
		}

		public void cleanupType()
		{
			if ( ticket != null )
			{
				ticket.cancel();
			}
		}

	    public void doRestart()
	    {
		    oldestSmpl.capture();
		    resetClockTicket();
	    }

	    public void changed(Property p)
	    { 
			if ( p == rateInterval )
			{
				resetClockTicket();
			}
		}

		/**
		 * Any previous ticket is cancelled first so that only one periodic calcRate is ever
		 * scheduled.
		 */
		private void resetClockTicket()
		{
			if ( ticket != null )
			{
				ticket.cancel();
			}
			ticket = Clock.schedulePeriodically(BEdgeIoPulseInputProxyExt.this, getRateInterval(), BEdgeIoPulseInputProxyExt.calcRate, null);
		}

	    public void calculateRate()
	    {
	    	if ( wait4Update ) { return; }
	    	BEdgeIoPulseInputProxyExt.this.doCalculateRate(oldestSmpl, currSmpl);
	    	Sample s = currSmpl;
	    	currSmpl = oldestSmpl;
	    	oldestSmpl = s;
	    }

	    private Sample currSmpl = new Sample();
	    private Sample oldestSmpl = new Sample();
		private Clock.Ticket ticket = null;
	}

	// Keeps up to rateWindows samples and fires every rateInterval/rateWindows. Each rate spans
	// the oldest queued sample to now, so it covers roughly one full interval.
	class SlidingWindow extends Calc
	{
		public void initType()
		{
			restart();
		}

	    public void doRestart()
	    {
		    queue.clear();
		    queue.enqueue(new Sample(true));
		    resetClockTicket();
	    }

		public void cleanupType()
		{
			if ( ticket != null )
			{
				ticket.cancel();
			}
		}

	    public void changed(Property p)
	    { 
			if ( p == rateInterval || p == rateWindows )
			{
				resetClockTicket();
			}
		}

		private void resetClockTicket()
		{
			if ( ticket != null )
			{
				ticket.cancel();
			}
			// Milliseconds divided by an int truncate to whole milliseconds. For example, 60 s and
			// 6 windows give 10 s, while 5 s and 6 windows give 833 ms.
			BRelTime period = BRelTime.make(getRateInterval().getMillis() /
				    getRateWindows());
			ticket = Clock.schedulePeriodically(BEdgeIoPulseInputProxyExt.this, period, BEdgeIoPulseInputProxyExt.calcRate, null);
		}

	    public void calculateRate()
	    {
	    	if ( wait4Update ) { return; }
	    	// While the queue is filling, no rate is published; samples are only collected.
	    	if ( queue.size() < getRateWindows() )
	    	{
	    		queue.enqueue(new Sample(true));
	    	}
	    	else
	    	{
				// Reuses the dequeued sample object as the next current sample, so the queue size
				// stays at rateWindows.
				Sample oldestSmpl = (Sample) queue.dequeue();
				BEdgeIoPulseInputProxyExt.this.doCalculateRate(oldestSmpl, currSmpl);
				queue.enqueue(currSmpl);
				currSmpl = oldestSmpl;
	    	}
	    }

	    private Sample currSmpl = new Sample();
		private Clock.Ticket ticket = null;
	    private Queue queue = new Queue();
	}

	void updateProxy(double v)
	{
		// Writes into the existing read value and reports it as a good read.
		BStatusNumeric sval = (BStatusNumeric) getReadValue();
		sval.setValue(v);
		readOk(sval);
	}

	void doCalculateRate(Sample oldestSmpl, Sample smpl)
	{
		// The newer sample is captured here, so the interval ends at the time of calculation.
		smpl.capture();
		if ( smpl.ticks == oldestSmpl.ticks ) { return; }
		// Counts per second between the two samples, then scaled
		float rate = (1000.0f * (smpl.count - oldestSmpl.count)) / (smpl.ticks - oldestSmpl.ticks);
		rate *= getRateScale();
		setRate(rate);
		setRateCalcTime(BAbsTime.now());
		updateProxy(rate);
	}

	private Calc calc = null;
}
