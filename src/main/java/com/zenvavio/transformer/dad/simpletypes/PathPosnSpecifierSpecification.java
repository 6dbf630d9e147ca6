/*
 * Parses one position-specifier string from a path step and records either an integer position or
 * a negative code for the form it found, such as a keyword, a variable, a PRESENT test or a
 * comparison. The constructor checks syntax only, from the tokens in PathTokens. A later call to
 * one of the two resolve methods binds the variable and relative-path operands against a resolver.
 * The relative paths are resolved either from a DadNode context or from an enclosing Path, and the
 * resolve call builds the PathPredicateExpression that callers read through
 * getPathPredicateExpression. Syntax and resolution errors go into separate fields, and the first
 * error of each kind is kept.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.PathSpecification;
import com.zenvavio.transformer.dad.PathSpecificationResolver;
import com.zenvavio.transformer.dad.simpletypes.PathPredicateExpression.Operator;
import com.zenvavio.transformer.mom.MomPathFactory;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;
import com.zenvavio.transformer.util.OffsetCharSequence;

import java.math.BigInteger;

/**
 * Instances are stateful: construct first, optionally call validateNonFinalPositionSpecifier or
 * setMisuseOfAllErrorMessage, then call one resolve method, and only then read
 * getPathPredicateExpression or getErrorMessage.
 */
public class PathPosnSpecifierSpecification {
   /**
    * Tokenised form of the specifier text; it is never null, because the constructor rejects null.
    */
   PathTokens _tokens;
   /**
    * Zero-based position when non-negative, otherwise a form code chosen by the constructor and
    * possibly changed during resolution; it starts at -7 and goes back to -7 on most errors.
    */
   int _asInt;
   /**
    * Set by the constructor or by the validate/misuse methods; while it is set and no placeholder
    * was seen, resolve does nothing.
    */
   String _syntaxErrorMessage;
   /**
    * Holds only the first resolution error, because setResolutionError never overwrites it.
    */
   String _resolutionErrorMessage;
   /**
    * True once an operand equals "- Please Specify -"; it lets resolution go ahead even though a
    * syntax error has been recorded.
    */
   boolean _pleaseSpecifySeen;
   /**
    * Built only by resolve, for comparison, PRESENT and integer-variable forms; it stays null
    * otherwise or when resolution stops early.
    */
   PathPredicateExpression _pce;
   
   /**
    * Tokenises the raw text and delegates to the PathTokens constructor, so both entry points run
    * the same validation.
    */
   public PathPosnSpecifierSpecification(CharSequence posnSpecProposed) {
      this(new PathTokens(posnSpecProposed));
   }
   
   /* All constructions must pass through here */
   PathPosnSpecifierSpecification(PathTokens tokens)
   {
      // Null tokens are rejected at once, because every later method dereferences _tokens.
      if (tokens == null) {
         throw new IllegalArgumentException("tokens cannot be null");
      }
      _tokens = tokens;
      /* Default */
      _asInt = -7;
      // A tokenizer-level error takes precedence, and nothing else is parsed, so _asInt stays -7.
      if (_tokens._syntaxValidationMessage != null)
      {
         /* Message inserted into tokens - use it */
         _syntaxErrorMessage = _tokens._syntaxValidationMessage;
         return;
      }
      // Operator.fromString maps the operator text to an enum; a null result with operator text
      // present means an unknown keyword.
      Operator op = null;
      if (tokens._operator != null) {
         op = Operator.fromString(tokens._operator.toString()); 
      }
      // Three branches follow: no operator means a single operand, PRESENT means a one-operand
      // test, and any other operator means a two-operand comparison.
      if (op == null) {
         if (tokens._operator != null)
         {
            _syntaxErrorMessage = buildErrorMessage(false, "Invalid keyword '" + tokens._operator + "'", tokens._operator.getAdjustedOffset(0));
         }
         else 
         {
            // The single operand is matched in order: empty, '#', a leading '|', '%', the dot
            // keywords, other dot words, an integer, and finally a variable or path.
            String op0 = tokens._operand[0].toString();
            int startOffset = tokens._operand[0].getAdjustedOffset(0);            
            // An empty operand gives -1, and the quoted-literal check below then applies to it as
            // well.
            if (op0.length() == 0) {
               _asInt = -1;   /* empty value */
            }
            else if ("#".equals(op0)) {
               _asInt = -2;   /* # */
            }
            else if (op0.startsWith("|")) {
               String msg = "cannot start with [";
               _syntaxErrorMessage = buildErrorMessage(true, msg, startOffset);
            }
            else if ("%".equals(op0)) {
               /* Leave as not resolvable till we get the environment */
               _asInt = -8;   /* % */
            }
            else if (".LAST".equals(op0)) {
               /* Leave as not resolvable till we get the environment */
               _asInt = -5;
            }
            else if (".NEW".equals(op0)) {
               /* Leave as not resolvable till we get the environment */
               _asInt = -6;
            }
            else if (".ALL".equals(op0)) {
               _asInt = -21;
            }
            else if (".ANY".equals(op0)) {
               _asInt = -31;
            }
            else if (op0.startsWith(".") && !op0.startsWith("..")) {
               // A single leading dot that is not one of the four known keywords is reported as an
               // invalid keyword; text starting with ".." falls through to the integer and path
               // handling.
               _syntaxErrorMessage = buildErrorMessage(false, "Invalid keyword '" + op0 + "'", startOffset);
            }
            else {
               /* Now try parsing the operand as an integer */
               try {
                  // User positions are one-based and are stored zero-based; for example "3" gives
                  // 2, while "0" gives -1 and is rejected just below.
                  _asInt = Integer.parseInt(op0) - 1;
                  if (_asInt < 0) {
                     _syntaxErrorMessage = buildErrorMessage(true, "cannot be < 1", startOffset);
                     _asInt = -7;
                  } 
               }
               catch (NumberFormatException nfe) {
                  /* Now consider a pathname (possibly resolving a variable) */               
                  /* Pick up any $ prefix for variables */
                  OffsetCharSequence modifiedPath = tokens._operand[0]; 
                  // A leading '$' marks a variable; it is stripped so that path parsing sees only
                  // the name.
                  if (modifiedPath.startsWith("$")) {
                     modifiedPath = modifiedPath.subSequence(1);
                  }
                  // After '$' is stripped, a leading '.', '..' or '<ALL>' would be a relative or
                  // wildcard path, which this single-operand form refuses.
                  if (modifiedPath.startsWith(".") || 
                      modifiedPath.startsWith("..") ||
                      modifiedPath.startsWith("<ALL>")) {
                        _syntaxErrorMessage = buildErrorMessage(true, 
                              "cannot be a path starting with . .. or <ALL>", 
                              startOffset);
                  }
                  else {
                     parseVariableOrPath(modifiedPath);
                     // A "- Please Specify -" operand records an error but still counts as
                     // well-formed, so the variable code -3 is set and resolution can go ahead.
                     if (_syntaxErrorMessage == null || _pleaseSpecifySeen) {
                        /* Seen format OK.  _asInt will indicate variable */
                        _asInt = -3;
                     }
                  }
               }
            }
            // Quoted text is meaningful only as a comparison operand; any quoted single operand
            // that ended with a negative code and no error (for example quoted empty text, or a
            // quoted "#") becomes an error with code -7.
            if (tokens._quoted[0] && _asInt < 0 && _syntaxErrorMessage == null) 
            {
               /* Quoted parameter not done already but not used except in predicate */
               _syntaxErrorMessage = buildErrorMessage(false, "Unexpected quoted literal", startOffset);
               _asInt = -7;   
            }
         }
      }
      else if (op == Operator.PRESENT) {
         // _highestToken tells how far tokenising got; with an operator present, stopping at the
         // first operand cannot happen, hence the IllegalStateException.
         switch (tokens._highestToken) {
            case PathTokens.TOKEN_OPERAND_1 : throw new IllegalStateException("Operator not null but TOKEN_OPERAND_1");
            case PathTokens.TOKEN_OPERAND_2:
            case PathTokens.TOKEN_TRAILING:
               _syntaxErrorMessage = buildErrorMessage(false, 
                     "Unexpected characters after " + tokens._operator,
                     tokens._operator.getAdjustedOffset(tokens._operator.length()));
               break;
            // Stopping at the operator is the valid PRESENT shape: one operand followed by the
            // keyword and nothing after it.
            case PathTokens.TOKEN_OPERATOR: {
               /* Looks OK - now check the operand */
               OffsetCharSequence op0 = tokens._operand[0];
               String rule = null;
               // PRESENT needs a plain relative child path, so quoted literals, '$' variables and
               // paths starting with '.', '..' or '<ALL>' are refused, each with a rule suffixed
               // to the operator text.
               if (tokens._quoted[0] || op0.startsWith("$")) {
                  rule = " must accompany a relative path";
               }
               else if (op0.startsWith(".") ||
                  op0.startsWith("..") ||
                  op0.startsWith("<ALL>")) {
                  rule = " must accompany a relative path to a child node";
               }
               if (rule != null) {
                  _syntaxErrorMessage = buildErrorMessage(false, 
                        tokens._operator + rule, tokens._operator.getAdjustedOffset(0));
               }
               else {
                  parseVariableOrPath(op0); 
                  // -33 marks a well-formed PRESENT test; as with variables, a placeholder operand
                  // still counts as well-formed.
                  if (_syntaxErrorMessage == null || _pleaseSpecifySeen) {
                     /* Seen format OK */
                     _asInt = -33;
                  }
               }
               break;
            }
         }
      }
      else {
         switch (tokens._highestToken) {
            case PathTokens.TOKEN_OPERAND_1 : throw new IllegalStateException("Operator not null but TOKEN_OPERAND_1");
            // Reaching the second operand is the valid comparison shape; each operand is checked
            // in the order given by OPERAND_NUMS.
            case PathTokens.TOKEN_OPERAND_2 : {
               /* Looks OK - now check the 2 operands (which may be quoted) */
               for (int i : PathTokens.OPERAND_NUMS) {
                  OffsetCharSequence modifiedPath = tokens._operand[i];  
                  // Quoted operands are literals, so they are checked only for the placeholder
                  // text and are never parsed as paths.
                  if (tokens._quoted[i]) {
                     checkPleaseSpecify(modifiedPath);
                  }
                  else {
                     /* Pick up any $ prefix for variables */
                     if (modifiedPath.startsWith("$")) {
                        modifiedPath = modifiedPath.subSequence(1);
                     }
                    parseVariableOrPath(modifiedPath);
                  }
               } 
               // -32 marks a well-formed comparison; any operand error leaves the -7 default
               // unless a placeholder was seen.
               if (_syntaxErrorMessage == null || _pleaseSpecifySeen) {
                  /* Seen format OK */
                  _asInt = -32;   
               }   
               break;
            }
            // The operator was the last token, so the second operand is missing and the error
            // points just past the operator text.
            case PathTokens.TOKEN_OPERATOR :
               _syntaxErrorMessage = buildErrorMessage(false, 
                     "'" + tokens._operator + "' must be followed by a second term", 
                     tokens._operator.getAdjustedOffset(tokens._operator.length()));
               break;
            case PathTokens.TOKEN_TRAILING :
               int tOffset = tokens._trailing.getAdjustedOffset(0);
               _syntaxErrorMessage = buildErrorMessage(false, 
                     "Unexpected characters after comparison", tOffset);
               break;
         }
      }
   }
   
   /**
    * Null until a resolve call has built the expression.
    */
   public PathPredicateExpression getPathPredicateExpression() {
      return _pce;
   }

   /**
    * Called for a specifier that is not on the last path step; it turns the repeat-count and
    * node-set codes into errors and leaves any earlier syntax error untouched.
    */
   public void validateNonFinalPositionSpecifier() {
      if (_syntaxErrorMessage == null) {
         int startOffset = _tokens._charSequence.getAdjustedOffset(0);
         switch (_asInt) {
            case RuntimeVariableResolver.POS_REPEAT_COUNT : 
               _syntaxErrorMessage = buildErrorMessage(false, 
                     _tokens._charSequence + " cannot appear here", startOffset);
               break;
            case RuntimeVariableResolver.POS_NODESET :
               _syntaxErrorMessage = buildErrorMessage(true, "cannot be empty", startOffset);
               break;
         }
      }
   }
   
   /**
    * Records the .ALL mixing error, but only if no syntax error exists yet, so the first syntax
    * error stays the one reported.
    */
   public void setMisuseOfAllErrorMessage() {
      if (_syntaxErrorMessage == null) {
         int startOffset = _tokens._charSequence.getAdjustedOffset(0);
         _syntaxErrorMessage = buildErrorMessage(true, 
               ".ALL cannot be mixed with other position specifiers", startOffset);
      }
   }

   /**
    * Resolves operands with a DadNode as context for relative paths, so relative operands here
    * cannot use leading '..' (see resolveRelativePath); the work is chosen by the code set in the
    * constructor.
    */
   public void resolve(PathSpecificationResolver resolver, DadNode dbn2) {
      if (_syntaxErrorMessage == null || _pleaseSpecifySeen) {
         switch (_asInt) {
            // Each operand becomes a literal String, a PathSpecification for a '$' variable, or a
            // RelativePathSpecification; the three are stored in opers by operand index.
            case RuntimeVariableResolver.POS_COMPARISON: {
                 Object[] opers = new Object[PathTokens.OPERAND_NUMS.length];
                 for (int i : PathTokens.OPERAND_NUMS) {
                    OffsetCharSequence modifiedPath = _tokens._operand[i];
                    Path path;
                    if (_tokens._quoted[i]) {
                       opers[i] = modifiedPath.toString();
                    }
                    else {
                       if (modifiedPath.startsWith("$")) {
                          PathSpecification pathSpec = resolveAbsolutePath(modifiedPath.subSequence(1), resolver, NodeSpecType.TEMP_VAR_TYPE);
                          // When resolveAbsolutePath fails, it changes _asInt and returns null, so
                          // this check leaves the loop before pathSpec is dereferenced and also
                          // stops the expression from being built below.
                          if (_asInt != RuntimeVariableResolver.POS_COMPARISON) {
                             break;
                          }
                          path = pathSpec._path; 
                          opers[i] = pathSpec;
                       }
                       else {
                          RelativePathSpecification relPathSpec = resolveRelativePath(modifiedPath, dbn2, resolver);
                          path = relPathSpec._relativePath; 
                          opers[i] = relPathSpec;
                       }
                       // Only the first resolution error matters, so later operands are not
                       // checked once one is recorded; a comparison operand must be a single node
                       // with a business-object type.
                       if (path != null && _resolutionErrorMessage == null) {
                            if (path.getValidationMessage() != null) {
                               setResolutionError(path.getValidationMessage());    
                            }
                            else if (!path.isSingleNode() ||
                                      path.getAddressee().dgetBOT() == null) {
                               setResolutionError(
                                     buildErrorMessage(false, "Comparison operand path must identify a single simple node", modifiedPath.getAdjustedOffset(0)));
                           }                     
                        }
                    }
                 }  
                 // The expression is built only if no operand failed, using the operator enum
                 // parsed again from the token text.
                 if (_asInt == RuntimeVariableResolver.POS_COMPARISON) {
                    String opString = _tokens._operator.toString();
                    Operator op = Operator.fromString(opString);
                    _pce = new PathPredicateExpression(op, opers[0], opers[1]);
                 }
               break;
            }
            // The PRESENT expression is built even when validation records an error, so callers
            // must check getErrorMessage as well as the expression.
            case RuntimeVariableResolver.POS_PRESENT: {
               RelativePathSpecification pathSpec = resolveRelativePath(_tokens._operand[0], dbn2, resolver);
               Path path = pathSpec._relativePath;
               if (path != null) {
                    if (path.getValidationMessage() != null) {
                       setResolutionError(path.getValidationMessage());    
                    }
                    else if (!path.isSingleNode()) {
                       setResolutionError(
                               buildErrorMessage(false, "PRESENT condition must relate to a single node", _tokens._operand[0].getAdjustedOffset(0)));
                    }
               }         
               _pce = new PathPredicateExpression(Operator.PRESENT, pathSpec, null);
               break;
            }
            case RuntimeVariableResolver.POS_VARIABLE : {
               OffsetCharSequence modifiedPath = _tokens._operand[0];
               /* Pick up any $ prefix for variables */
               if (modifiedPath.startsWith("$")) {
                  modifiedPath = modifiedPath.subSequence(1);
               }
               // The integer check can set _asInt to -4 while still returning the spec, so an
               // expression can exist under that code.
               PathSpecification pathSpec = resolveAbsolutePathToInteger(modifiedPath, resolver);
               if (pathSpec != null) {
                  _pce = new PathPredicateExpression(Operator.INT_VALUE, pathSpec, null); 
               }
                  break;
            }
            // '%' stays unresolved at parse time and is rejected here; the code becomes -7 and
            // control falls into the empty default.
            case RuntimeVariableResolver.POS_PLACEHOLDER:
               setResolutionError(buildErrorMessage(false, "% is not a valid position specifier", _tokens._charSequence.getAdjustedOffset(0)));
               _asInt = -7;   
            default:
         }
      }
   }
   
   /**
    * Same as the DadNode overload, except that relative operands resolve against an enclosing Path
    * at node index ppssIndex, which allows leading '..' steps.
    */
   public void resolve(PathSpecificationResolver resolver,
                       Path path,
                       int ppssIndex) {
      if (_syntaxErrorMessage == null || _pleaseSpecifySeen) {
         switch (_asInt) {
            case RuntimeVariableResolver.POS_COMPARISON: {
                 Object[] opers = new Object[PathTokens.OPERAND_NUMS.length];
                 for (int i : PathTokens.OPERAND_NUMS) {
                    OffsetCharSequence modifiedPath = _tokens._operand[i]; 
                    Path pathToValidate;
                    if (_tokens._quoted[i]) {
                       opers[i] = modifiedPath.toString();
                    }
                    else {
                       if (modifiedPath.startsWith("$")) {
                          PathSpecification pathSpec = resolveAbsolutePath(modifiedPath.subSequence(1), resolver, NodeSpecType.TEMP_VAR_TYPE);
                          if (_asInt != RuntimeVariableResolver.POS_COMPARISON) {
                             break;
                          }
                          pathToValidate = pathSpec._path; 
                          opers[i] = pathSpec;
                       }
                       else {
                          RelativePathSpecification pathSpec = resolveRelativePath(modifiedPath, path, ppssIndex, resolver);
                          pathToValidate = pathSpec._relativePath; 
                          opers[i] = pathSpec;
                       }
                        /* Process path to abs pathname */                   
                        if (pathToValidate != null && _resolutionErrorMessage == null) {
                            if (pathToValidate.getValidationMessage() != null) {
                               setResolutionError(pathToValidate.getValidationMessage());    
                            }
                            else if (!pathToValidate.isSingleNode() ||
                                      pathToValidate.getAddressee().dgetBOT() == null) {
                               setResolutionError(
                                     buildErrorMessage(false, "Comparison operand path must identify a single simple node", modifiedPath.getAdjustedOffset(0)));
                           }                        
                        }
                    }
                 }  
                 if (_asInt == RuntimeVariableResolver.POS_COMPARISON) {
                    String opString = _tokens._operator.toString();
                    Operator op = Operator.fromString(opString);
                    _pce = new PathPredicateExpression(op, opers[0], opers[1]);
                 }
               break;
            }
            case RuntimeVariableResolver.POS_PRESENT :{
               RelativePathSpecification pathSpec = resolveRelativePath(_tokens._operand[0], path, ppssIndex, resolver);
               Path pathToValidate = pathSpec._relativePath;
               if (pathToValidate != null) {
                  if (pathToValidate.getValidationMessage() != null) {
                     setResolutionError(pathToValidate.getValidationMessage());    
                   }
                   else if (!pathToValidate.isSingleNode()) {
                          setResolutionError(
                                  buildErrorMessage(false, "PRESENT condition must relate to a single node", _tokens._operand[0].getAdjustedOffset(0)));
                   }                        
               }         
               _pce = new PathPredicateExpression(Operator.PRESENT, pathSpec, null);
               break;
            }
            case RuntimeVariableResolver.POS_VARIABLE : {
               OffsetCharSequence modifiedPath = _tokens._operand[0];
               /* Pick up any $ prefix for variables */
               if (modifiedPath.startsWith("$")) {
                  modifiedPath = modifiedPath.subSequence(1);
               }
               PathSpecification pathSpec = resolveAbsolutePathToInteger(modifiedPath, resolver);
               if (pathSpec != null) {
                  _pce = new PathPredicateExpression(Operator.INT_VALUE, pathSpec, null); 
               }
                  break;
            }
            case RuntimeVariableResolver.POS_PLACEHOLDER:
               setResolutionError(buildErrorMessage(false, "% is not a valid position specifier", _tokens._charSequence.getAdjustedOffset(0)));
               _asInt = -7;   
            default:
         }
      }
   }
   
   /**
    * First error wins: later calls are ignored once a resolution error is stored.
    */
   private void setResolutionError(String resolutionErrorMessage) {
      if (_resolutionErrorMessage == null) {
         _resolutionErrorMessage = resolutionErrorMessage;
      }
   }

   /**
    * A syntax error always hides a resolution error; null means neither was recorded.
    */
   public String getErrorMessage() {
      /* Note: at one setting only of _syntaxErrorMessage or _resolutionErrorMessage is meaningful */
      return _syntaxErrorMessage == null ? _resolutionErrorMessage : _syntaxErrorMessage;
   }

   /**
    * @return int value; -ve values represent:
    *           -1 = empty value, 
    *           -2 = # (used subsequently), 
    *           -3 = variable reference, 
    *           -5 = .LAST, 
    *           -6 = .NEW,
    *           -7 = syntax or resolution errors
    *           -8 = %
    *           -21 = .ALL         
    */
   public int intValue() {
      // Returns the same field as getAsInt.
      return _asInt;
   }   
   
   public String toString() {
      // Returns the original specifier text, which is also used in error messages.
      return _tokens._charSequence.toString();
   }

   public PathTokens getTokens() {
      return _tokens;
   }

   public int getAsInt() {
      return _asInt;
   }  
   
   /**
    * @return the operator (or null if not used)
    */
   public String getOperatorString() {
      return _tokens._operator == null ? null : _tokens._operator.toString();
   }
   
   /**
    * @return the relevant operand (or null if not used)
    */
   public String getOperandString(int n) {
      // The index n must be valid for the operand array; a missing operand gives null.
      if (_tokens._operand[n] == null) {
         return null;
      }
      // A quoted operand is wrapped again in its original quote character, so with ' and abc the
      // result is 'abc'.
      if (_tokens._quoted[n]) {
         return _tokens._quoteChar[n] + _tokens._operand[n].toString() + _tokens._quoteChar[n];
      }
      else {
         return _tokens._operand[n].toString();
      }
   }
   
   /**
    * The placeholder check runs first; if it records an error, the path parser is skipped, and
    * otherwise the parser's error (possibly null) replaces the field.
    */
   private void parseVariableOrPath(OffsetCharSequence path) { 
      checkPleaseSpecify(path);
      if (_syntaxErrorMessage == null) {
         PathParsedStringStructure pps = new PathParsedStringStructure(path);
         _syntaxErrorMessage = pps.getSyntaxError();
      }
   }
   
   private void checkPleaseSpecify(OffsetCharSequence modifiedPath) {
      // Only the first placeholder is recorded; the match is on the exact full text "- Please
      // Specify -".
      if (!_pleaseSpecifySeen) {
         if (modifiedPath.toString().equals("- Please Specify -")) {
            _pleaseSpecifySeen = true;
            _syntaxErrorMessage = buildErrorMessage(
                  false, "No value has been specified", modifiedPath.getAdjustedOffset(0));
          }
      }
   }

   /**
    * Builds a PathSpecification for a variable-rooted path: it splits off any namespace prefix on
    * the first node, chooses the variable type, fills in the context fields and then lets the spec
    * resolve itself. It returns null, with _asInt set to -7, when the path cannot be anchored.
    */
   private PathSpecification resolveAbsolutePath(OffsetCharSequence rawPathExpression, 
                                                    PathSpecificationResolver resolver,
                                                    NodeSpecType defaultVarNodeSpecType) {
      PathSpecification spec = new PathSpecification();
      Path path = new Path(rawPathExpression);
      OffsetCharSequence pathExpression = rawPathExpression;
      PathParsedStringStructure pps = path.getParsedStringStructure();
      String nameOrVariableName;
      String namespaceIdentifier;
      // The placeholder is passed through as both the context name and the path strings, with no
      // namespace, so resolution can report it without parsing it as a path.
      if (rawPathExpression.toString().equals("- Please Specify -")) {
         nameOrVariableName = "- Please Specify -";
         namespaceIdentifier = null;
         spec._contextName = nameOrVariableName;
         spec._pathStringComplete = "- Please Specify -";
         spec._pathStringInContext = "- Please Specify -";
      }
      else {
         String firstNodeName = pps.getNodeName(0);
         /* If the first node does not contain the entire path...*/
         if (!rawPathExpression.startsWith(firstNodeName)) {
            setResolutionError(buildErrorMessage(true, "contains too many ..",
                  rawPathExpression.getAdjustedOffset(0)));
            _asInt = -7;
            return null;
         }
         Name name = new Name(firstNodeName);
         namespaceIdentifier = name.getNamespaceName();
         nameOrVariableName = name.getLocalName();
         spec._contextPosnSpec = pps.getPositionSpecifier(0);
      }
      NodeSpecType nodeSpecType;
      // A namespace prefix fixes the node-spec type directly; the prefix and its colon are then
      // removed, for example "p:x/y" becomes "x/y".
      if (namespaceIdentifier != null) {
         nodeSpecType = NamedActionSet.getNodeSpecType(namespaceIdentifier);
         if (nodeSpecType == null) {
            String msg = "has invalid prefix " + namespaceIdentifier + ":";
            int adj = rawPathExpression.getAdjustedOffset(0);
            setResolutionError(buildErrorMessage(true, msg, adj));
            _asInt = -7;
            return null;
         }
         pathExpression = rawPathExpression.subSequence(namespaceIdentifier.length()+1);
         /* Check to see if the variable has an implied name - used instead */
         String impliedVariableName = resolver.getImpliedVariableName(nodeSpecType);
         // When the resolver supplies an implied variable name for this type, that name plus '/'
         // is put in front of the path and becomes the context, and any position on the first node
         // is dropped.
         if (impliedVariableName != null) {
            pathExpression = OffsetCharSequence.asPrefixedCharSequence(impliedVariableName + "/", pathExpression);
            nameOrVariableName = impliedVariableName;
            spec._contextPosnSpec = null;
         }
      }
      else if (!resolver.areAnyBoundVariablesInScope()) {
         nodeSpecType = NodeSpecType.TEMP_VAR_TYPE;
      }
      else {
         // The placeholder has no name to look up, so the bound-variable type is used for it.
         if (nameOrVariableName.equals("- Please Specify -")) {
            nodeSpecType = NodeSpecType.BOUND_VAR_TYPE;
         }
         else {
            /* If there are variables in scope, check for matching variable
             * of opposite type to that selected.
             */
            nodeSpecType = defaultVarNodeSpecType == NodeSpecType.BOUND_VAR_TYPE ? NodeSpecType.TEMP_VAR_TYPE : NodeSpecType.BOUND_VAR_TYPE;
            DadNode dadNode = resolver.getDadNodeForVariable(nodeSpecType, nameOrVariableName);
            if (dadNode == null) {
               nodeSpecType = defaultVarNodeSpecType;
            }
         }
      }
      
      // A reference comparison: the Path is rebuilt only when the prefix was stripped or an
      // implied name was added, so that it matches pathExpression.
      if (pathExpression != rawPathExpression) {
         path = new Path(pathExpression);
      }
      spec._contextName = nameOrVariableName;
      spec._pathStringComplete = pathExpression;
      // shiftLeft drops the first node, giving the path relative to the context variable.
      spec._pathStringInContext = path.shiftLeft();
      spec._contextNamespacePrefix = namespaceIdentifier;
      spec._contextType = nodeSpecType;
      spec.resolve(resolver);
      return spec;
   }

   /**
    * Resolves a '$' variable as a bound-variable-default path and checks that it addresses a
    * single node whose values can be output as BigInteger.
    */
   private PathSpecification resolveAbsolutePathToInteger(OffsetCharSequence pathExpressionIn,
                                                             PathSpecificationResolver resolver) {
      int startOffset = pathExpressionIn.getAdjustedOffset(0);
      PathSpecification pathSpec = resolveAbsolutePath(pathExpressionIn, resolver, NodeSpecType.BOUND_VAR_TYPE);
      if (pathSpec == null) {
         return null;
      }
         /* Check that the type is integer */
      Path path = pathSpec._path;
      if (path.getValidationMessage() != null) {
         setResolutionError(path.getValidationMessage());
      }
      else {
         BusinessObjectType bot = path.getAddressee().dgetBOT();
         if (bot == null || 
             !bot.getBOTValueAdapter().isOutputConsistent(BigInteger.class) ||
             !path.isSingleNode()) {
            setResolutionError(buildErrorMessage(true, "is not an integer - " + pathExpressionIn, startOffset));
         }
      }
      
         /* Check that the expression refers to just one name */
      PathParsedStringStructure pps = new PathParsedStringStructure(pathExpressionIn);
      // A name with more nodes than one, or one that did not resolve to a bound variable, is
      // marked with -4 and not left with the plain variable code.
      boolean isOneNameOnly = pps.getNodeCount() == 1;
      if (!isOneNameOnly || pathSpec._contextType != NodeSpecType.BOUND_VAR_TYPE) {
         _asInt = -4;
      }
      return pathSpec;
   }

   /**
    * With a DadNode context there is no enclosing path to climb, so any leading '..' is an error;
    * otherwise the path is anchored at the node, and a path factory is created if it is valid.
    */
   private RelativePathSpecification resolveRelativePath(OffsetCharSequence pathExpression,
                                                 DadNode dbn,
                                                 PathSpecificationResolver resolver) {
      RelativePathSpecification spec = new RelativePathSpecification();
      spec._relativePath = new Path(pathExpression);
      spec._shift = spec._relativePath.getLeadingDotDots();
      spec._resolver = resolver;
      if (spec._shift > 0) {
         String msg = "has too many .. in relative path";
         int adj = pathExpression.getAdjustedOffset(0);
         setResolutionError(buildErrorMessage(true, msg, adj));
      }
      else {
         spec._relativePath.setContextNode(dbn, resolver); 
         if (spec._relativePath.isValid()) {
            spec._mpFactory = MomPathFactory.makeFactory(spec._relativePath);
         }
      }
      return spec;
   }
   
   /**
    * Resolves a relative path inside an enclosing Path. Leading '..' steps are turned into a
    * shorter path plus a runtime shift counted in runtime node offsets, taken from the node-set
    * cross-reference array of the enclosing path.
    */
   private RelativePathSpecification resolveRelativePath(OffsetCharSequence pathExpression,
                                                 Path path, int ppssNodeIndex,
                                                 PathSpecificationResolver resolver) {
      RelativePathSpecification spec = new RelativePathSpecification();
      spec._relativePath = new Path(pathExpression);
      spec._shift = spec._relativePath.getLeadingDotDots();
      spec._resolver = resolver;
      int newNodeIndex = ppssNodeIndex;
      // For a nested path, the node index is moved past the nodes of the outer path and the
      // absolute path is used; for example, index 2 inside an outer path of 3 nodes becomes 5.
      if (path != null && path.getEnclosingPath() != null) {
         newNodeIndex = ppssNodeIndex + path.getEnclosingPath()._parsedString._sNodeCount;
         path = path.getAbsolutePath();
      }
      // Up to newNodeIndex '..' steps are allowed, or one more when the resolver resolves within
      // context; with index 5 that is 5 or 6.
      int maxShift = path == null ? 0 : 
                     resolver.resolveWithinContext() ? newNodeIndex + 1 : newNodeIndex;
      int[] xref = path == null ? null : 
            path.getPathParsedStringNodeXref(Path.USAGE_TYPE_NODESET);
      // Without '..' the path simply continues from the enclosing path at the current node.
      if (spec._shift == 0) {
         spec._relativePath.setEnclosingPath(path, newNodeIndex, resolver);
      } 
      else {
         if (spec._shift > maxShift) {
            setResolutionError(buildErrorMessage(true, "has too many .. in relative path",
                  pathExpression.getAdjustedOffset(0)));
            spec._shift = 0;
         }
         else if (xref == null) {
            setResolutionError(buildErrorMessage(true, "is unable to retrieve the enclosing path",
                  pathExpression.getAdjustedOffset(0)));
            spec._shift = 0;
         }
         else {
            /* Adjust leading slidy bits */
            PathParsedStringStructure shiftedPPS = spec._relativePath.getParsedStringStructure().shiftLeftAndPreserveOffsets(spec._shift);
            // The '..' steps are removed from the expression, while the original character offsets
            // are kept for error messages.
            spec._relativePath = new Path(shiftedPPS._pathExpression);
            /* Xref is the exact CFTF offset of the starting point */
            int runtimeNodeOffset = xref[newNodeIndex];
            /* Runtime shift is the adjustment to the node offset to get the CFTF offset 
             * of the shifted start point. 
             * Virtual nodes can exist within .. expressions that do not contribute
             * to the required nested list - omit to get required runtime value. */
            if (runtimeNodeOffset < 0) {
               String msg = "cannot use .. in relative path to specify virtual nodes";
               setResolutionError(buildErrorMessage(true, msg, pathExpression.getAdjustedOffset(0)));
            }
            else if (spec._shift == newNodeIndex + 1) {
               spec._runtimeShift = runtimeNodeOffset + 1;
               spec._relativePath.setContextNode(path.getContextNode(), resolver);
            }
            else {
               // The scan goes backwards from the target index over negative (virtual) entries;
               // for example, with xref {0,-1,2}, index 2 and one '..', it passes over xref[1] and
               // finds xref[0]=0, giving a runtime shift of 2-0=2.
               int xrefIndex = newNodeIndex - spec._shift;
               int newRuntimeNodeOffset = xref[xrefIndex];
               while (xrefIndex >= 0 && newRuntimeNodeOffset < 0) {
                  newRuntimeNodeOffset = xref[xrefIndex--];
               } 
               if (newRuntimeNodeOffset < 0) {
                  String msg = "cannot use .. in relative path to specify virtual nodes";
                  setResolutionError(buildErrorMessage(true, msg, pathExpression.getAdjustedOffset(0)));
               }
               else {
                  spec._runtimeShift = runtimeNodeOffset - newRuntimeNodeOffset;
                  spec._relativePath.setEnclosingPath(path, newNodeIndex - spec._shift, resolver); 
               }
            }
         }
      }
      // The factory is built only when no resolution error exists at all, including an error from
      // an earlier operand, because the error field is shared by the whole object.
      if (spec._relativePath.isValid() && _resolutionErrorMessage == null) {
         spec._mpFactory = MomPathFactory.makeFactory(spec._relativePath);
      }
      return spec;
   }
   
   /**
    * When the flag is true the message is prefixed with "Position specifier ", and the offset is
    * then combined in; for example, (true, "cannot be < 1", 5) passes "Position specifier cannot
    * be < 1" and 5 to combineMessageAndOffset.
    */
   private String buildErrorMessage(boolean resolutionError, String rawMsg, int offset) { 
      String msg = (resolutionError ? "Position specifier " : "") + rawMsg;
      return PathParsedStringStructure.combineMessageAndOffset(msg, offset); 
   }
}
