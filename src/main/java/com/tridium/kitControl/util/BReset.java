package com.tridium.kitControl.util;

import com.tridium.kitControl.math.BMath;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Reset performs a linear interpolation of an input
 *
 *
 **/
public class BReset
    extends BMath
{
  //region Properties

/**
 The input value to be interpolated.
**/

  public static final Property inA = newProperty(0, new BStatusNumeric(0.0, BStatus.nullStatus), null);

    public BStatusNumeric getInA() { return (BStatusNumeric)get(inA); }

    public void setInA(BStatusNumeric v) { set(inA, v, null); }

/**
 The lowest value for the input value. Inputs less than this
 value will always output out low limit;
**/

  public static final Property inputLowLimit = newProperty(0, new BStatusNumeric(), null);

    public BStatusNumeric getInputLowLimit() { return (BStatusNumeric)get(inputLowLimit); }

    public void setInputLowLimit(BStatusNumeric v) { set(inputLowLimit, v, null); }

/**
 The highest value for the input value. Inputs greater than this
 value will always output out high limit;
**/

  public static final Property inputHighLimit = newProperty(0, new BStatusNumeric(), null);

    public BStatusNumeric getInputHighLimit() { return (BStatusNumeric)get(inputHighLimit); }

    public void setInputHighLimit(BStatusNumeric v) { set(inputHighLimit, v, null); }

/**
 The lowest value for the output value. The output range includes this
 value. Outputs less than this value will be forced out out low limit;
**/

  public static final Property outputLowLimit = newProperty(0, new BStatusNumeric(), null);

    public BStatusNumeric getOutputLowLimit() { return (BStatusNumeric)get(outputLowLimit); }

    public void setOutputLowLimit(BStatusNumeric v) { set(outputLowLimit, v, null); }

/**
 The highest value for the output value. The output range includes
 this value. Outputs greater than this value will be forced out
 out high limit;
**/

  public static final Property outputHighLimit = newProperty(0, new BStatusNumeric(), null);

    public BStatusNumeric getOutputHighLimit() { return (BStatusNumeric)get(outputHighLimit); }

    public void setOutputHighLimit(BStatusNumeric v) { set(outputHighLimit, v, null); }

    //endregion Properties

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BReset.class);

    //endregion Type

    //region Methods
    @Override
    public void onExecute(BStatusValue o, Context cx)
    {
      BStatusNumeric inA = getInA();
      BStatus sa = inA.getStatus();
      BStatusNumeric out = (BStatusNumeric)o;
      
      BStatusNumeric inputLowLimit = getInputLowLimit();
      BStatusNumeric inputHighLimit = getInputHighLimit();
      BStatusNumeric outputLowLimit = getOutputLowLimit();
      BStatusNumeric outputHighLimit = getOutputHighLimit();

      BStatus ilStatus = inputLowLimit.getStatus();
      BStatus ihStatus = inputHighLimit.getStatus();
      BStatus olStatus = outputLowLimit.getStatus();
      BStatus ohStatus = outputHighLimit.getStatus();
  
      // Any null status among the four limits or the input forces a null output with NaN, so
      // reset() never runs on unset limits.
      if (ilStatus.isNull() || ihStatus.isNull() || olStatus.isNull() || ohStatus.isNull() ||  sa.isNull())
      {
        out.setValue(Double.NaN);
        out.setStatus(BStatus.nullStatus);
      }
      else
      {
        int il = 0;
        int ih = 0;
        int ol = 0;
        int oh = 0;
  
        // These status bits are read but not used below; only the input's status reaches the
        // output.
        il = ilStatus.getBits();
        ih = ihStatus.getBits();
        ol = olStatus.getBits();
        oh = ohStatus.getBits();

        // A NaN or infinite result can still come back when the input limits are equal, because
        // the checks above only look for null status.
        double result = reset(inA.getValue(), inputLowLimit.getValue(), inputHighLimit.getValue(),
          outputLowLimit.getValue(),outputHighLimit.getValue());

        out.setValue(result);
        // The output status follows only inA, so a fault on a limit is not shown on the output.
        out.setStatus(propagate(sa));
      }
    }

    /**
     * Values below the input low limit give outputLowLimit and values above the high limit give
     * outputHighLimit. Between them the value is mapped on a straight line, e.g. x=5 in 0..10
     * mapped to 20..40 gives 30. The output is not clamped to the output limits in between.
     */
    private static double reset(double x, double inputLowLimit, double inputHighLimit,
      double outputLowLimit, double outputHighLimit)
    {
      if(x < inputLowLimit)
        return outputLowLimit;
      if(x > inputHighLimit)
        return outputHighLimit;
      // Equal input limits give a zero divisor, which yields NaN or Infinity rather than an
      // exception, since this is double arithmetic.
      return (((outputHighLimit-outputLowLimit)/
               (inputHighLimit-inputLowLimit)) * (x - inputLowLimit)) + outputLowLimit;
    }

    @Override
    public BIcon getIcon() { return icon; }

    private static final BIcon icon = BIcon.std("control/math/reset.png");

    //endregion Methods
}
