/*
 * Defines the frozen Niagara enum of op codes used in ACE expressions, with ordinals grouped by
 * their high hex digit: 0x00 for end, 0x10–0x1f for push1–push16, 0x20–0x29 for arithmetic,
 * 0x30–0x38 for logic and comparison, 0x40–0x44 for the typed pushes, and 0x50–0x53 for pop1–pop4.
 * The int constants repeat the annotation ordinals, and one static instance is built from each
 * constant. The make factories resolve an ordinal or tag through the range shared by those
 * instances. toFriendlyString maps a raw int ordinal to a short label, without creating an enum
 * instance.
 */
package com.tridium.ace.expr;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of the op codes of an ACE expression.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range(value = "end", ordinal = 0x00),

    @Range(value = "push1", ordinal = 0x10),
    @Range(value = "push2", ordinal = 0x11),
    @Range(value = "push3", ordinal = 0x12),
    @Range(value = "push4", ordinal = 0x13),
    @Range(value = "push5", ordinal = 0x14),
    @Range(value = "push6", ordinal = 0x15),
    @Range(value = "push7", ordinal = 0x16),
    @Range(value = "push8", ordinal = 0x17),
    @Range(value = "push9", ordinal = 0x18),
    @Range(value = "push10", ordinal = 0x19),
    @Range(value = "push11", ordinal = 0x1a),
    @Range(value = "push12", ordinal = 0x1b),
    @Range(value = "push13", ordinal = 0x1c),
    @Range(value = "push14", ordinal = 0x1d),
    @Range(value = "push15", ordinal = 0x1e),
    @Range(value = "push16", ordinal = 0x1f),

    @Range(value = "add", ordinal = 0x20),
    @Range(value = "subtract", ordinal = 0x21),
    @Range(value = "multiply", ordinal = 0x22),
    @Range(value = "divide", ordinal = 0x23),
    @Range(value = "negate", ordinal = 0x24),
    @Range(value = "modulo", ordinal = 0x25),
    @Range(value = "absolute", ordinal = 0x26),
    @Range(value = "squareRoot", ordinal = 0x27),
    @Range(value = "power", ordinal = 0x28),
    @Range(value = "if__", ordinal = 0x29),

    @Range(value = "not", ordinal = 0x30),
    @Range(value = "equal", ordinal = 0x31),
    @Range(value = "notEqual", ordinal = 0x32),
    @Range(value = "and", ordinal = 0x33),
    @Range(value = "or", ordinal = 0x34),
    @Range(value = "gt", ordinal = 0x35),
    @Range(value = "gte", ordinal = 0x36),
    @Range(value = "lt", ordinal = 0x37),
    @Range(value = "lte", ordinal = 0x38),

    @Range(value = "pushInt8", ordinal = 0x40),
    @Range(value = "pushInt16", ordinal = 0x41),
    @Range(value = "pushInt32", ordinal = 0x42),
    @Range(value = "pushFloat", ordinal = 0x43),
    @Range(value = "pushDouble", ordinal = 0x44),

    @Range(value = "pop1", ordinal = 0x50),
    @Range(value = "pop2", ordinal = 0x51),
    @Range(value = "pop3", ordinal = 0x52),
    @Range(value = "pop4", ordinal = 0x53)
  },
  defaultValue = "end"
)
public final class BAceExprOpCodeEnum extends BFrozenEnum
{
  // Private, so the static instances below are the only values. The ordinal passed in must equal
  // one declared in the @Range list.
  private BAceExprOpCodeEnum(int ordinal)
  {
    // BFrozenEnum keeps the ordinal, and the range defined by the annotation supplies the tag for
    // it.
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final int END = 0;

  // Written in decimal, these are the same values as 0x10–0x1f in the annotation and run
  // consecutively, so PUSH_n = PUSH_1 + n - 1. For example, PUSH_10 = 16 + 9 = 25 = 0x19.
  public static final int PUSH_1 = 16;
  public static final int PUSH_2 = 17;
  public static final int PUSH_3 = 18;
  public static final int PUSH_4 = 19;
  public static final int PUSH_5 = 20;
  public static final int PUSH_6 = 21;
  public static final int PUSH_7 = 22;
  public static final int PUSH_8 = 23;
  public static final int PUSH_9 = 24;
  public static final int PUSH_10 = 25;
  public static final int PUSH_11 = 26;
  public static final int PUSH_12 = 27;
  public static final int PUSH_13 = 28;
  public static final int PUSH_14 = 29;
  public static final int PUSH_15 = 30;
  public static final int PUSH_16 = 31;

  // 32–41 equal 0x20–0x29. Nothing is declared for 0x2a–0x2f, so toFriendlyString returns "Invalid
  // Op" for 42–47.
  public static final int ADD = 32;
  public static final int SUBTRACT = 33;
  public static final int MULTIPLY = 34;
  public static final int DIVIDE = 35;
  public static final int NEGATE = 36;
  public static final int MODULO = 37;
  public static final int ABSOLUTE = 38;
  public static final int SQUARE_ROOT = 39;
  public static final int POWER = 40;
  public static final int IF__ = 41;

  // 48–56 equal 0x30–0x38, leaving 0x39–0x3f undeclared.
  public static final int NOT = 48;
  public static final int EQUAL = 49;
  public static final int NOT_EQUAL = 50;
  public static final int AND = 51;
  public static final int OR = 52;
  public static final int GT = 53;
  public static final int GTE = 54;
  public static final int LT = 55;
  public static final int LTE = 56;

  // Unlike the groups above, these are written in hex. 0x40–0x44 are 64–68 in decimal.
  public static final int PUSH_INT_8 = 0x40;
  public static final int PUSH_INT_16 = 0x41;
  public static final int PUSH_INT_32 = 0x42;
  public static final int PUSH_FLOAT = 0x43;
  public static final int PUSH_DOUBLE = 0x44;

  // 0x50–0x53 are 80–83. There are four of these, the same as MAX_OUTPUTS.
  public static final int POP_1 = 0x50;
  public static final int POP_2 = 0x51;
  public static final int POP_3 = 0x52;
  public static final int POP_4 = 0x53;

  // Each instance takes its ordinal from the matching int constant. If a constant and its @Range
  // ordinal ever differ, make would not return these fields for that value.
  public static final BAceExprOpCodeEnum end = new BAceExprOpCodeEnum(END);

  public static final BAceExprOpCodeEnum push1 = new BAceExprOpCodeEnum(PUSH_1);
  public static final BAceExprOpCodeEnum push2 = new BAceExprOpCodeEnum(PUSH_2);
  public static final BAceExprOpCodeEnum push3 = new BAceExprOpCodeEnum(PUSH_3);
  public static final BAceExprOpCodeEnum push4 = new BAceExprOpCodeEnum(PUSH_4);
  public static final BAceExprOpCodeEnum push5 = new BAceExprOpCodeEnum(PUSH_5);
  public static final BAceExprOpCodeEnum push6 = new BAceExprOpCodeEnum(PUSH_6);
  public static final BAceExprOpCodeEnum push7 = new BAceExprOpCodeEnum(PUSH_7);
  public static final BAceExprOpCodeEnum push8 = new BAceExprOpCodeEnum(PUSH_8);
  public static final BAceExprOpCodeEnum push9 = new BAceExprOpCodeEnum(PUSH_9);
  public static final BAceExprOpCodeEnum push10 = new BAceExprOpCodeEnum(PUSH_10);
  public static final BAceExprOpCodeEnum push11 = new BAceExprOpCodeEnum(PUSH_11);
  public static final BAceExprOpCodeEnum push12 = new BAceExprOpCodeEnum(PUSH_12);
  public static final BAceExprOpCodeEnum push13 = new BAceExprOpCodeEnum(PUSH_13);
  public static final BAceExprOpCodeEnum push14 = new BAceExprOpCodeEnum(PUSH_14);
  public static final BAceExprOpCodeEnum push15 = new BAceExprOpCodeEnum(PUSH_15);
  public static final BAceExprOpCodeEnum push16 = new BAceExprOpCodeEnum(PUSH_16);

  public static final BAceExprOpCodeEnum add = new BAceExprOpCodeEnum(ADD);
  public static final BAceExprOpCodeEnum subtract = new BAceExprOpCodeEnum(SUBTRACT);
  public static final BAceExprOpCodeEnum multiply = new BAceExprOpCodeEnum(MULTIPLY);
  public static final BAceExprOpCodeEnum divide = new BAceExprOpCodeEnum(DIVIDE);
  public static final BAceExprOpCodeEnum negate = new BAceExprOpCodeEnum(NEGATE);
  public static final BAceExprOpCodeEnum modulo = new BAceExprOpCodeEnum(MODULO);
  public static final BAceExprOpCodeEnum absolute = new BAceExprOpCodeEnum(ABSOLUTE);
  public static final BAceExprOpCodeEnum squareRoot = new BAceExprOpCodeEnum(SQUARE_ROOT);
  public static final BAceExprOpCodeEnum power = new BAceExprOpCodeEnum(POWER);
  public static final BAceExprOpCodeEnum if__ = new BAceExprOpCodeEnum(IF__);

  public static final BAceExprOpCodeEnum not = new BAceExprOpCodeEnum(NOT);
  public static final BAceExprOpCodeEnum equal = new BAceExprOpCodeEnum(EQUAL);
  public static final BAceExprOpCodeEnum notEqual = new BAceExprOpCodeEnum(NOT_EQUAL);
  public static final BAceExprOpCodeEnum and = new BAceExprOpCodeEnum(AND);
  public static final BAceExprOpCodeEnum or = new BAceExprOpCodeEnum(OR);
  public static final BAceExprOpCodeEnum gt = new BAceExprOpCodeEnum(GT);
  public static final BAceExprOpCodeEnum gte = new BAceExprOpCodeEnum(GTE);
  public static final BAceExprOpCodeEnum lt = new BAceExprOpCodeEnum(LT);
  public static final BAceExprOpCodeEnum lte = new BAceExprOpCodeEnum(LTE);

  public static final BAceExprOpCodeEnum pushInt8 = new BAceExprOpCodeEnum(PUSH_INT_8);
  public static final BAceExprOpCodeEnum pushInt16 = new BAceExprOpCodeEnum(PUSH_INT_16);
  public static final BAceExprOpCodeEnum pushInt32 = new BAceExprOpCodeEnum(PUSH_INT_32);
  public static final BAceExprOpCodeEnum pushFloat = new BAceExprOpCodeEnum(PUSH_FLOAT);
  public static final BAceExprOpCodeEnum pushDouble = new BAceExprOpCodeEnum(PUSH_DOUBLE);

  public static final BAceExprOpCodeEnum pop1 = new BAceExprOpCodeEnum(POP_1);
  public static final BAceExprOpCodeEnum pop2 = new BAceExprOpCodeEnum(POP_2);
  public static final BAceExprOpCodeEnum pop3 = new BAceExprOpCodeEnum(POP_3);
  public static final BAceExprOpCodeEnum pop4 = new BAceExprOpCodeEnum(POP_4);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BAceExprOpCodeEnum make(int ordinal)
  {
    // Every value shares one range, so the end instance serves to reach it. The cast holds because
    // the range is built only from this class's values.
    return (BAceExprOpCodeEnum)end.getRange().get(ordinal, false);
  }

  // The tag is the @Range name, such as "pushInt8", not the short label from toFriendlyString
  // ("S8").
  public static BAceExprOpCodeEnum make(String tag)
  {
    return (BAceExprOpCodeEnum)end.getRange().get(tag);
  }

  // An alias for end that matches defaultValue = "end" in the annotation.
  public static final BAceExprOpCodeEnum DEFAULT = end;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  // getType returns this Type, which is registered by loading this class through Sys.
  public static final Type TYPE = Sys.loadType(BAceExprOpCodeEnum.class);

////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  public static final int MAX_INPUTS = 16;
  // These match the declared counts: sixteen push codes (push1–push16) for MAX_INPUTS and four pop
  // codes (pop1–pop4) for MAX_OUTPUTS.
  public static final int MAX_OUTPUTS = 4;

  /** Short display name of an op code ordinal, "Invalid Op" if unknown. */
  public static String toFriendlyString(int ord)
  {
    // The switch works on a raw int, so callers can pass any int, not only a declared ordinal. The
    // labels are separate from the tags used by make(String).
    switch (ord) {
      // The input pushes are labelled "P" plus their index. For example, 16 (0x10) gives "P1" and
      // 31 (0x1f) gives "P16".
      case PUSH_1: return("P1");
      case PUSH_2: return("P2");
      case PUSH_3: return("P3");
      case PUSH_4: return("P4");
      case PUSH_5: return("P5");
      case PUSH_6: return("P6");
      case PUSH_7: return("P7");
      case PUSH_8: return("P8");
      case PUSH_9: return("P9");
      case PUSH_10: return("P10");
      case PUSH_11: return("P11");
      case PUSH_12: return("P12");
      case PUSH_13: return("P13");
      case PUSH_14: return("P14");
      case PUSH_15: return("P15");
      case PUSH_16: return("P16");
      // Arithmetic labels are abbreviations. For example, 35 (0x23) gives "Div" and 41 (0x29)
      // gives "If".
      case ADD: return("Add");
      case SUBTRACT: return("Sub");
      case MULTIPLY: return("Mult");
      case DIVIDE: return("Div");
      case NEGATE: return("Neg");
      case MODULO: return("Mod");
      case ABSOLUTE: return("Abs");
      case SQUARE_ROOT: return("Sqrt");
      case POWER: return("Pow");
      case IF__: return("If");

      // Comparison labels keep their case from the constant names, so 53 (0x35) gives "GT" and 50
      // (0x32) gives "NEqu".
      case NOT: return("Not");
      case EQUAL: return("Equ");
      case NOT_EQUAL: return("NEqu");
      case AND: return("And");
      case OR: return("Or");
      case GT: return("GT");
      case GTE: return("GTE");
      case LT: return("LT");
      case LTE: return("LTE");

      // The typed pushes are labelled by the kind of value they name: 0x40 gives "S8", 0x42 gives
      // "S32" and 0x44 gives "Dbl".
      case PUSH_INT_8: return("S8");
      case PUSH_INT_16: return("S16");
      case PUSH_INT_32: return("S32");
      case PUSH_FLOAT: return("Fl");
      case PUSH_DOUBLE: return("Dbl");

      // 0x50–0x53 give "Pop1"–"Pop4".
      case POP_1: return("Pop1");
      case POP_2: return("Pop2");
      case POP_3: return("Pop3");
      case POP_4: return("Pop4");

      // END is 0 but is placed last. Order does not matter in a switch, since each case matches
      // exactly one value.
      case END: return("END");
    }
    // Any int not listed above ends up here, for example 42 (0x2a), 57 (0x39), 69 (0x45) or a
    // negative number.
    return("Invalid Op");
  }
}
