package com.tridium.ace.expr;

import com.tridium.ace.BAceNetwork;
import com.tridium.ace.component.BAceComponent;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Stack;

import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.util.Lexicon;

/// Utility class used to convert an expression string composed of input references,
/// operators, values and nested expressions into an array of op-codes used
/// by ACE math expression blocks.  Expression strings are translated using
/// Reverse Polish Notation.
///
/// An expression result is assigned to an output by following it with
/// `as 'outputName'`.  A single expression without a destination is written
/// to the first output.
///
/// Nested expressions using parenthesis are managed using an operator stack.
/// Input values are always added directly to the output list in the order they are
/// encountered. Operators are pushed on the stack with information about the nested
/// depth of the operator. An operator is popped off the stack when its associated values
/// are added to the output stream.
///
/// Op-codes are a single byte in length and must be interpreted along with any data
/// that follows them. Only constant values have data bytes that follow them.  The
/// op-codes are described in the following list:
///
/// - 0 - End of expression is always the last byte.
/// - 0x10 through 0x1f - reference input0 through input15.
/// - 0x20 through 0x38 - operators, qualifiers and functions:
///     * 0x20 +
///     * 0x21 -
///     * 0x22 *
///     * 0x23 /
///     * 0x24 negate
///     * 0x25 modulus
///     * 0x26 ABS - absolute value function
///     * 0x27 SQRT - square root function
///     * 0x28 POW - function taking two arguments
///     * 0x29 IF - function taking three arguments
///     * 0x30 not
///     * 0x31 equal
///     * 0x32 not equal
///     * 0x33 and
///     * 0x34 or
///     * 0x35 greater than
///     * 0x36 greater than or equal
///     * 0x37 less than
///     * 0x38 less than or equal
/// - 0x40 - Constant: next byte defines the value.  Values range -128 to 127.
/// - 0x41 - Short Int: next 2 bytes define the value.
/// - 0x42 - Integer: next 4 bytes define the value.
/// - 0x43 - Float: next 4 bytes define the value.
/// - 0x44 - Double: next 8 bytes define the value.
/// - 0x50 through 0x53 - Output0 - Output3.  Set output and pop value off stack.
///
/// The output op-code length is limited by the length facet of the "opCodes" slot and
/// the equation length by the length facet of the "expr" slot.  In addition a component
/// may define no more than 16 inputs and 4 outputs.  Exceeding any of these limits
/// results in an exception being thrown.
///
public class ExprUtil
{
  public ExprUtil(BAceComponent exprComp)
    throws AceExpressionException
  {
    init( exprComp );
  }

  private void init( BAceComponent exprComp )
  {
    ArrayList<String> inList  = new ArrayList<>(16);
    ArrayList<String> outList = new ArrayList<>(4);
    BFacets f;
    Property p;

    SlotCursor<Property> c = exprComp.getProperties();
    while( c.next() )
    {
      p = c.property();
      f = p.getFacets();
      if( f.get("pId")==null) continue;
      String n = p.getName();
      if( n.startsWith("in") ) inList.add( n );
      else if( n.startsWith("out") ) outList.add( p.getName() );
    }

    inputs = inList.toArray(new String[inList.size()]);
    outputs = outList.toArray(new String[outList.size()]);
    if( inputs.length > 16 ) throw new AceExpressionException(LEX.get("ace.expression.maxInputs"));
    if( outputs.length > 4 ) throw new AceExpressionException(LEX.get("ace.expression.maxOutputs"));

    p = exprComp.getProperty("opCodes");
    maxOpCodesLength = p.getFacets().geti("length", 0);
    p = exprComp.getProperty("expr");
    maxEquationLength = p.getFacets().geti("length", 0);

    ops = new ByteArrayOutputStream(256);
    parser = new ExpressionReader();
  }

  /**
   * Construct an ACE expression converter.  Inputs and outputs
   * names must be provided; these names should only contain alpha
   * numeric characters and must start with a letter.  Outputs
   * names should be enclosed within single quotes in the expression.
   * <p>
   * Input names and output names are parsed based on the
   * list given.  The order of the names is used for mapping to
   * the output op-code for an ACE expression.
   *
   * @param ins input names
   * @param outs output names
   * @throws AceExpressionException
   */
  public ExprUtil(String[] ins, String[] outs)
    throws AceExpressionException
  {
    inputs = ins;
    outputs = outs;
    maxOpCodesLength = 128;
    maxEquationLength = 256;
    ops = new ByteArrayOutputStream(256);
    parser = new ExpressionReader();
  }

  /**
   * Converts one expression string to op-codes, ending with the 0 terminator. All parse state is
   * reset first, so one instance may be reused for several expressions but not concurrently.
   */
  public byte[] convertToOpCodes( String expr )
    throws AceExpressionException
  {
    if( expr.length() > maxEquationLength ) throw new AceExpressionException( LEX.get("ace.expression.maxExprLen") );
    currentLevel = 0;
    stackCount = 0;
    // Each output may be assigned at most once per expression; the flags must be cleared or a
    // second conversion would reject outputs used by the first.
    for( int i=0; i<usedOuts.length; i++ ) usedOuts[i] = false;

    parser.reset( expr );
    this.ops.reset();
    opStack.clear();
    byte[] ops = parse();
    // The limit is checked on the finished array, which already includes the trailing 0 byte.
    if( ops.length > maxOpCodesLength ) throw new AceExpressionException(LEX.get("ace.expression.maxOpCodeLen"));
    return ops;
  }

  /**
   * Drives the element state machine: each element qualifies and validates its successor, then
   * processes itself. stackCount tracks how many values the generated op-codes leave on the
   * evaluation stack.
   */
  private byte[] parse()
  throws AceExpressionException
  {
    ExpressionElement elem = new ExprBegin();
    ExpressionElement nxtElem = parser.getNext();

    while( nxtElem != null )
    {
      nxtElem = elem.qualify(nxtElem);
      if( !elem.validNext(nxtElem) )
      {
        if( nxtElem.type == EXPREND ) incomplete();
        else exception( LEX.get("ace.expression.invalidElement"), nxtElem );
      }
      nxtElem.prevousType = elem.type;
      elem = nxtElem;
      elem.process();
      if( elem.type == EXPREND ) break;
      nxtElem = parser.getNext();
    }

    // A single value left over means a bare expression with no `as` clause; it goes to output0
    // (op-code 0x50). Mixing a bare expression with named outputs is rejected.
    if( stackCount == 1 )
    {
      if( usedOuts[0] || usedOuts[1] || usedOuts[2] || usedOuts[3] )
        exception( LEX.get("ace.expression.specifyAllOuts"), nxtElem );
      ops.write( 80 );
      stackCount--;
    }

    // A valid expression leaves no pending operators, no values, balanced parentheses and at least
    // one op-code.
    if( !opStack.empty() || ops.size() == 0 || stackCount != 0 || currentLevel != 0 ) incomplete();
    ops.write( 0 );

    return ops.toByteArray();
  }

  /// This method processes the operator stack placing operators on the ops output stream.
  /// This process continues based on operator precedence until a \( or another operator of
  /// lower precedence is on top of the stack.
  ///
  void processOps( Operation current )
  {
    if( opStack.empty() ) return;
    int prec = current != null ? getPrecedence(current) : 0;  // set default to allow all ops to be processed
    int level = currentLevel;
    // Operators from an enclosing level stay on the stack; they act as the implicit
    // open-parenthesis marker because OpenParen itself is never pushed.
    while( opStack.peek().level == level && getPrecedence(opStack.peek()) >= prec )
    {
      opStack.pop().write();
      if( opStack.empty() ) break;
    }
  }

  /**
   * Higher values bind tighter: unary and functions 13, multiplicative 12, additive 11,
   * comparisons 9, equality 8, and 4, or 3. An unknown code throws, so the final return is never
   * used.
   */
  int getPrecedence( Operation op )
  {
    int opCode = op.operation;

    switch( opCode )
    {
      case 0x20:
      case 0x21:
        return 11;
      case 0x22:
      case 0x23:
      case 0x25:
        return 12;
      case 0x24:
      case 0x26:
      case 0x27:
      case 0x28:
      case 0x29:
      case 0x30:
        return 13;
      case 0x31:
      case 0x32:
        return 8;
      case 0x33:
        return 4;
      case 0x34:
        return 3;
      case 0x35:
      case 0x36:
      case 0x37:
      case 0x38:
        return 9;
    }

    exception(LEX.get("ace.expression.invalidOp"), op);
    return 0;
  }


  /// Operations that appear where a value is expected need to be
  /// changed to appropriate qualifiers.  For example, a "-" becomes a
  /// negation, and a "not" is initially read as a Operation when it really
  /// should be a boolean qualifier.
  ///
  ExpressionElement makeQualifier( ExpressionElement ee )
  {
    // Only "-" and "not" change meaning in value position; "+" and the rest are returned unchanged
    // and then fail validNext.
    if( ee.type != OPERATION ) return ee;

    Qualifier qual;
    int operation = ((Operation)ee).operation;
    if( operation == 0x21 )
    {
      qual = new Qualifier( 0x24 );
    } else
    if( operation == 0x30 )
    {
      qual = new Qualifier( 0x30 );
    }
    else return ee;
    qual.line = ee.line;
    qual.linePos = ee.linePos;
    qual.level = ee.level;
    return qual;
  }

  class ExpressionReader
  {
    void reset( String expr )
    {
      this.expr = expr.toCharArray();
      length = expr.length();
      line = pos = linePos = nxtElmPos = 0;
    }

    /**
     * Returns the next token, skipping spaces; newlines are skipped inside read(). End of input
     * yields ExprEnd because read() returns 0 there.
     */
    ExpressionElement getNext()
    {
      char c = read();
      while( c == ' ' ) c = read();
      nxtElmPos = linePos;

      if( c == 0 ) return new ExprEnd();
      if( c == '(' ) return new OpenParen();
      if( c == ')' ) return new CloseParen();
      if( c == ',' ) return new ArgSeperator();
      if( c == '\'' ) return getDestination();
      if( Character.isDigit(c) ) return getNumber(c);
      if( Character.isLetter(c) ) return getName(c);
      ExpressionElement ee = getOperator(c);
      if( ee != null ) return ee;
      exception( LEX.get("ace.expression.parseFail"), line, nxtElmPos);
      return new ExprEnd();
    }

    /**
     * Keywords are matched case-insensitively, but input names must match exactly. A name that is
     * neither throws.
     */
    private ExpressionElement getName( char c)
    {
      StringBuilder sb = new StringBuilder();
      sb.append( c );
      while( Character.isAlphabetic( peek()) || Character.isDigit(peek()) ) sb.append( read() );
      String name = sb.toString();

      if( name.equalsIgnoreCase("and") ) return new Operation( 0x33 );
      if( name.equalsIgnoreCase("or") ) return new Operation( 0x34 );
      if( name.equalsIgnoreCase("not") ) return new Operation( 0x30 );
      if( name.equalsIgnoreCase("as") ) return new AsClose( );
      if( name.equalsIgnoreCase("abs") ) return new Qualifier( 0x26 );
      if( name.equalsIgnoreCase("sqrt") ) return new Qualifier( 0x27 );
      if( name.equalsIgnoreCase("pow") ) return new Function( 0x28, 2 );
      if( name.equalsIgnoreCase("if") ) return new Function( 0x29, 3 );

      for( int i=0; i<inputs.length; i++ )
      {
        if( name.equals(inputs[i]) ) return new Operand( i );
      }
      exception( LEX.getText("ace.expression.invalidArg", new Object[]{name}), line, nxtElmPos );
      return null;
    }

    /**
     * Reads up to the closing quote. The quotes are not part of the name matched against the
     * output list.
     */
    private ExpressionElement getDestination()
    {
      boolean complete = false;
      StringBuilder sb = new StringBuilder();
      while( peek() != 0 )
      {
        char c = read();
        if( c == '\'') {
          complete = true;
          break;
        }
        sb.append(c);
      }
      if( !complete ) exception( LEX.get("ace.expression.incomplete"),  line, nxtElmPos);
      String name = sb.toString();

      for( int i=0; i<outputs.length; i++)
      {
        if (name.equals(outputs[i])) return new Destination(i);
      }
      exception( LEX.getText("ace.expression.invalidArg", new Object[]{name}), line, nxtElmPos );
      return null;
    }

    /**
     * Collects digits and any of "eE.-" without checking order, so "1-2" is read as one number and
     * fails later in parsing. A leading "." or "-" is never part of a number; a minus becomes
     * negation.
     */
    private ExpressionElement getNumber( char c )
    {
      StringBuilder sb = new StringBuilder();
      sb.append( c );
      char nxt = peek();
      while( Character.isDigit(nxt) || "eE.-".indexOf(nxt) >= 0 )
      {
        sb.append( read() );
        nxt = peek();
      }
      return new Operand( sb.toString() );
    }


    private ExpressionElement getOperator( char c )
    {
      switch( c )
      {
        case '+': return new Operation(0x20);
        case '-': return new Operation(0x21);
        case '*': return new Operation(0x22);
        case '/': return new Operation(0x23);
        case '%': return new Operation(0x25);
        case '|':
          if( peek() == '|')
          {
            read();
            return new Operation( 0x34 );
          }
          break;
        case '&':
          if( peek() == '&')
          {
            read();
            return new Operation( 0x33 );
          }
          break;
        case '<':
          if( peek() == '=')
          {
            read();
            return new Operation(0x38);
          }
          else return new Operation(0x37);
        case '>':
          if( peek() == '=')
          {
            read();
            return new Operation(0x36);
          }
          else return new Operation(0x35);
        case '=':
          if( peek() == '=')
          {
            read();
            return new Operation(0x31);
          }
          break;
        case '!':
          if( peek() == '=')
          {
            read();
            return new Operation(0x32);
          }
          else return new Qualifier(0x30);
      }

      exception(LEX.get("ace.expression.invalidOp"), line, nxtElmPos);
      return null;
    }

    /**
     * Newlines are consumed here so that line and column tracking stay correct; linePos counts
     * columns from 1 on each line.
     */
    private char read()
    {
      while( pos < length && expr[pos] == '\n' )
      {
        pos++;
        line++;
        linePos = 0;
      }
      if( pos >= length ) return 0;
      linePos++;
      return expr[pos++];
    }

    private char peek()
    {
      if( pos >= length ) return 0;
      return expr[pos];
    }

    int line;
    int nxtElmPos;
    int linePos;

    int length;
    char[] expr;
    int pos;
  }

  class ExpressionElement
  {
    ExpressionElement()
    {
      // Position and nesting level are captured when the token is created, so error messages and
      // processOps use the level in effect when the token was read.
      line = parser.line;
      linePos = parser.nxtElmPos;
      level = currentLevel;
    }

    boolean validNext( ExpressionElement nxt )
    {
      return false;
    }

    ExpressionElement qualify(ExpressionElement ee )
    {
      return ee;
    }

    void process()
    {
    }

    int line;
    int linePos;
    int level;
    int type;
    int prevousType;
  }

  class ExprBegin extends ExpressionElement
  {
    ExprBegin()
    {
      type = 0;
    }

    boolean validNext(ExpressionElement nxt )
    {
      return nxt.type == OPERAND || nxt.type == QUALIFIER || nxt.type == FUNCTION || nxt.type == OPENPAREN;
    }

    ExpressionElement qualify(ExpressionElement ee )
    {
     return makeQualifier(ee);
    }

  }

  class Operand extends ExpressionElement
  {
    Operand( String num )
    {
      type = OPERAND;
      isNumber = true;
      number = num;
    }

    Operand( int in )
    {
      type = OPERAND;
      isNumber = false;
      input = in;
    }

    boolean validNext( ExpressionElement nxt )
    {
      return nxt.type == OPERATION || nxt.type == CLOSEPAREN || nxt.type == EXPREND || nxt.type == ARGSEPERAT || nxt.type == ASCLOSE;
    }

    /**
     * Numbers use the smallest encoding that fits: 100 becomes 0x40 0x64, 300 becomes 0x41 0x01
     * 0x2C, and 70000 becomes 0x42 with 4 bytes. Integers beyond the int range are sent as
     * doubles.
     */
    void process()
    {
      if( isNumber )
      {
        try
        {
          byte[] da;
          // A decimal point at index 0 is never seen because getNumber always starts with a digit.
          if( number.indexOf('.') > 0 )
          {
            double d = Double.parseDouble(number);
            // Positive values that fit in a float are written as floats. Zero, negatives and very
            // large values fall through to the 8-byte double form.
            if( d > Float.MIN_VALUE && d < Float.MAX_VALUE )
            {
              ops.write( 0x43 );
              da = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putFloat((float)d).array();
            }
            else
            {
              ops.write( 0x44 );
              da = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(d).array();
            }
          }
          else
          {
            long n = Long.parseLong(number);
            if( n >= Byte.MIN_VALUE && n <= Byte.MAX_VALUE )
            {
              ops.write( 0x40 );
              da = new byte[] {(byte)n };
            }
            else if( n >= Short.MIN_VALUE && n <= Short.MAX_VALUE )
            {
              ops.write( 0x41 );
              da = ByteBuffer.allocate(2).putShort((short)n).array();
            }
            else if( n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE )
            {
              ops.write( 0x42 );
              da = ByteBuffer.allocate(4).putInt((int)n).array();
            }
            else
            {
              ops.write( 0x44 );
              da = ByteBuffer.allocate(8).putDouble(n).array();
            }
          }
          for( byte b : da ) ops.write(b);
        }
        catch( NumberFormatException e )
        {
          exception( LEX.get("ace.expression.invalidNum"), this);
        }
      }
      else ops.write( 0x10+input );
      // Every operand pushes exactly one value onto the evaluation stack.
      stackCount++;
    }

    boolean isNumber = false;
    String number = null;
    int input;
  }

  class Operation extends ExpressionElement
  {
    Operation(int op)
    {
      type = OPERATION;
      operation = op;
    }

    boolean validNext(ExpressionElement nxt )
    {
      return nxt.type == OPERAND || nxt.type == QUALIFIER || nxt.type == FUNCTION || nxt.type == OPENPAREN;
    }

    ExpressionElement qualify(ExpressionElement ee )
    {
      return makeQualifier(ee);
    }

    /**
     * Pending operators of equal or higher precedence are written before this one is pushed.
     */
    void process()
    {
      processOps( this );
      opStack.push( this );
    }

    /**
     * A binary operator consumes two values and pushes one, so the net change is -1.
     */
    void write()
    {
      stackCount--;
      ops.write( operation );
    }

    int operation;

  }

  class Qualifier extends Operation
  {
    Qualifier(int op)
    {
      super(op);
      type = QUALIFIER;
      operation = op;
    }

    boolean validNext( ExpressionElement nxt )
    {
      return nxt.type == OPERAND || nxt.type == OPENPAREN;
    }

    /**
     * A unary qualifier consumes one value and pushes one, so stackCount is not changed.
     */
    void write()
    {
      ops.write( operation );
    }
  }

  class Function extends Operation
  {
    Function( int op, int args )
    {
      super(op);
      type = FUNCTION;
      operation = op;
      argsRequired = args;
      // The value count at creation lets write() count how many arguments were pushed between the
      // function name and the point where it is written.
      initialStackCount = stackCount;
    }

    boolean validNext( ExpressionElement nxt )
    {
      return nxt.type == OPERAND || nxt.type == OPENPAREN;
    }

    /**
     * Checks the argument count, then removes all but the one result. For example, if(a,b,c)
     * pushes 3 values and is left with 1.
     */
    void write()
    {
      int args = stackCount - initialStackCount;
      if( args > argsRequired ) exception(LEX.get("ace.expression.toManyArgs"), this);
      if( args < argsRequired ) exception(LEX.get("ace.expression.toFewArgs"), this);
      // For example, pow with 2 arguments reduces stackCount by 1, and if with 3 arguments reduces
      // it by 2.
      stackCount = stackCount - (argsRequired-1);
      ops.write( operation );
    }

    int argsRequired;
    int initialStackCount;
  }

  class OpenParen extends ExpressionElement
  {
    OpenParen()
    {
      type = OPENPAREN;
    }

    boolean validNext( ExpressionElement nxt )
    {
      return nxt.type == OPERAND || nxt.type == QUALIFIER || nxt.type == FUNCTION || nxt.type == OPENPAREN;
    }

    void process()
    {
      currentLevel++;
    }

    ExpressionElement qualify(ExpressionElement ee )
    {
      return makeQualifier(ee);
    }

  }

  class CloseParen extends ExpressionElement
  {
    CloseParen()
    {
      type = CLOSEPAREN;
    }

    boolean validNext( ExpressionElement nxt )
    {
      return nxt.type == OPERATION || nxt.type == OPENPAREN || nxt.type == CLOSEPAREN
          ||  nxt.type == ARGSEPERAT || nxt.type == EXPREND || nxt.type == ASCLOSE;
    }

    /**
     * Writes the operators opened inside this pair before leaving the level, so their values are
     * complete before an outer operator uses them.
     */
    void process()
    {
      if( currentLevel <= 0 ) exception(LEX.get("ace.expression.unmatched"), this);
      processOps( null );
      currentLevel--;
    }
  }

  class ArgSeperator extends ExpressionElement
  {
    ArgSeperator()
    {
      type = ARGSEPERAT;
    }

    boolean validNext( ExpressionElement nxt )
    {
      return nxt.type == OPERAND || nxt.type == QUALIFIER || nxt.type == FUNCTION || nxt.type == OPENPAREN;
    }

    /**
     * A comma writes the operators of the current argument, leaving that argument's value on the
     * stack for the enclosing function.
     */
    void process()
    {
      processOps( null );
    }
  }

  class AsClose extends ExpressionElement
  {
    AsClose()
    {
      type = ASCLOSE;
    }

    boolean validNext( ExpressionElement nxt )
    {
      return nxt.type == DESTINAT;
    }

    void process()
    {
      processOps( null );
    }

  }

  class Destination extends ExpressionElement
  {
    Destination( int outpt )
    {
      type = DESTINAT;
      output = outpt;
    }

    boolean validNext( ExpressionElement nxt )
    {
      return nxt.type == OPERAND || nxt.type == OPENPAREN || nxt.type == QUALIFIER
              || nxt.type == FUNCTION || nxt.type == EXPREND;
    }

    /**
     * Each `as 'name'` stores and pops one value. Exactly one value and no pending operators may
     * remain when it is reached, so every expression before an `as` must be complete on its own.
     */
    void process()
    {
      if( usedOuts[output] ) exception( LEX.get("ace.expression.secondUse") + outputs[output], this );
      usedOuts[output] = true;
      ops.write(  0x50+output );
      stackCount--;
      if( !opStack.empty() || ops.size() == 0 || stackCount != 0 || currentLevel != 0 ) incomplete();
    }

    ExpressionElement qualify(ExpressionElement ee )
    {
      return makeQualifier(ee);
    }

    int output;
  }

  class ExprEnd extends ExpressionElement
  {
    ExprEnd()
    {
      type = EXPREND;
    }

    void process()
    {
      processOps( null );
    }

  }

  static void exception( String msg, ExpressionElement ee)
  {
    exception( msg, ee.line, ee.linePos );
  }

  /**
   * The line number is shown 1-based, and only from the second line onward.
   */
  static void exception( String msg, int line, int linePos)
  {
    throw new AceExpressionException( msg + ":" + ( line > 0 ? "line " + (line + 1) + " " : "") + " pos = " + linePos);
  }

  void incomplete()
  {
    throw new AceExpressionException( LEX.get("ace.expression.incomplete"));
  }

  private ExpressionReader parser;
  private String[] inputs;
  private String[] outputs;
  private boolean usedOuts[] = { false, false, false, false };
  private ByteArrayOutputStream ops;
  private Stack<Operation> opStack = new Stack<Operation>( );
  private int currentLevel = 0;
  private int stackCount = 0;
  private int maxEquationLength;
  private int maxOpCodesLength;

  private static final int OPERAND    = 1;
  private static final int OPERATION  = 2;
  private static final int QUALIFIER  = 3;
  private static final int FUNCTION   = 4;
  private static final int OPENPAREN  = 5;
  private static final int CLOSEPAREN = 6;
  private static final int ARGSEPERAT = 7;
  private static final int ASCLOSE    = 8;
  private static final int DESTINAT   = 9;
  private static final int EXPREND    = 10;


  private static Lexicon LEX = BAceNetwork.LEX;

}
