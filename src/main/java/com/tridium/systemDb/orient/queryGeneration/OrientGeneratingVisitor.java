package com.tridium.systemDb.orient.queryGeneration;

import com.orientechnologies.orient.core.id.ORID;
import com.tridium.systemDb.BSystemDb;
import com.tridium.systemDb.orient.BOrientSystemDb;
import com.tridium.systemDb.orient.OrientSystemDbConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.logging.Level;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.neql.AndExpression;
import javax.baja.neql.AstNode;
import javax.baja.neql.BinaryExpression;
import javax.baja.neql.ContextExpression;
import javax.baja.neql.EqualExpression;
import javax.baja.neql.EvalOnExpression;
import javax.baja.neql.Expression;
import javax.baja.neql.GetRelationExpression;
import javax.baja.neql.GetTagExpression;
import javax.baja.neql.GreaterExpression;
import javax.baja.neql.GreaterOrEqualExpression;
import javax.baja.neql.LessExpression;
import javax.baja.neql.LessOrEqualExpression;
import javax.baja.neql.LikeExpression;
import javax.baja.neql.LiteralExpression;
import javax.baja.neql.NeqlQuery;
import javax.baja.neql.NotEqualExpression;
import javax.baja.neql.NotExpression;
import javax.baja.neql.OrExpression;
import javax.baja.neql.Select;
import javax.baja.neql.Traverse;
import javax.baja.neql.TraverseInExpression;
import javax.baja.neql.TraverseOutExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;

/**
 * Takes in a NEQL query and translates it into an OrientDb SQL query.
 */
public class OrientGeneratingVisitor {
    private OrientGeneratingVisitor(ORID baseId, BObject base, NeqlQuery query, Context context) {
        this.scopeId = baseId;
        this.query = query;
        this.context = context;
        // ORD literals resolve against this base, so a null base falls back to the station.
        this.base = base != null ? base : Sys.getStation();
        // An optional namespace facet supplies a default for tags and relations written without a
        // namespace; see getNameAndKey.
        this.contextNamespace = context != null ? context.getFacets().gets("namespace", null) : null;
    }

    /**
     * Makes a visitor to do query translation with the given baseId, base, query, and context.
     * @param baseId the baseId to use as the context of the query.
     * @param base the base object to resolve any BOrds against, or null for the station
     * @param query the query to be translated
     * @param context the context to use to interpret the nodes
     * @return the visitor.
     */
    public static OrientGeneratingVisitor makeVisitor(ORID baseId, BObject base, NeqlQuery query, Context context) {
        Objects.requireNonNull(query, "query must be non-null.");
        return new OrientGeneratingVisitor(baseId, base, query, context);
    }

    /**
     * Returns the translated query.
     * @return the translated query
     * @throws Exception - on parse error
     */
    public String getTranslation() throws Exception {
        String translation;
        int limit;

        AstNode current = query.getAst();
        switch(current.getNodeType()) {
            case 1: {
                translation = translateSelect((Select) current);
                break;
            }

            case 16: {
                translation = translateTraverse((Traverse) current);
                break;
            }

            default: {
                throw new UnsupportedOperationException("OrientGeneratingVisitor does not support " + current);
            }
        }

        // A missing or non-positive queryLimit means no limit. Integer.MAX_VALUE is also treated
        // as unlimited and is not written out.
        limit = context != null ? context.getFacets().geti("queryLimit", -1) : -1;
        if (limit > 0 && limit < Integer.MAX_VALUE) {
            // LIMIT is applied to the outermost statement, so it caps the final result after any
            // DISTINCT.
            translation += " LIMIT " + limit;
        }

        return translation;
    }

    /**
     * Translate a Select query.
     * @param select the node for the select query.
     * @return the translation.
     */
    private String translateSelect(Select select) throws ContextMissingException {
        String translation;
        String preface = "SELECT";
        String distinctTag;

        Expression predicateExp = select.getPredicate();
        if (predicateExp == null) {
            throw new IllegalStateException("NEQL select queries must have a predicate.");
        }

        //See if we want a distinct value
        distinctTag = context != null ? context.getFacets().gets("distinctTag", null) : null;

        if (distinctTag != null) {
            distinctTag = OrientSystemDbConnection.escapeToOrientForm(distinctTag);
        }

        // This must be set before translatePredicate runs, because the visit methods read the
        // field to choose between WHERE-clause form and set-operation form.
        containsEvalOn = containsEvalOn(predicateExp);
        if (containsEvalOn) {
            if (distinctTag != null) {
                // The evalOn translation yields a set of records, so the distinct projection is
                // applied in an outer select around it. The closing parenthesis is added where the
                // translation is finished.
                preface = "SELECT DISTINCT(" + distinctTag + ") AS " + distinctTag + " FROM (";
            } else {
                preface = "SELECT EXPAND(DISTINCT(@RID)) FROM (";
            }

            if (scopeId != null) {
                // The scope is the vertices reached over scopedEdge from scopeId, excluding
                // scopeId itself ($depth > 0). It is bound once with LET and intersected with the
                // predicate's result.
                evalOnScope = "$scope";
                String predicate = translatePredicate(predicateExp);
                String scope = "(SELECT FROM (TRAVERSE out('scopedEdge') FROM "
                                      + scopeId + ") WHERE $depth > 0)";
                // evalOnScope must be assigned before translatePredicate, because the nested
                // sub-selects refer to it by name.
                translation = preface + "SELECT EXPAND(intersect((" + predicate + "), " + evalOnScope + ")) LET " + evalOnScope + " = " + scope + ')';

            } else {
                evalOnScope = "V";
                String predicate = translatePredicate(predicateExp);
                translation = preface + predicate + ')';
            }
        } else {
            if (distinctTag != null) {
                preface += " DISTINCT(" + distinctTag + ") AS " + distinctTag;
            }

            String predicate = translatePredicate(predicateExp);
            if (scopeId != null) {
                // Without an evalOn, the scope can be filtered directly in the WHERE clause;
                // $depth > 0 leaves out the base vertex.
                String scope = "(TRAVERSE out('scopedEdge') FROM " + scopeId + ')';
                translation = preface + " FROM " + scope + " WHERE $depth > 0 AND " + predicate;
            } else {
                translation = preface + " FROM V WHERE " + predicate;
            }
        }


        return translation;
    }

    /**
     * Translates the traverse query
     * @param traverse the traverse node.
     * @return the translation.
     * @throws Exception
     */
    private String translateTraverse(Traverse traverse) throws Exception {
        String traversal;
        String relation;
        String direction;
        String scope;

        // A traverse query starts from the base vertex, so it cannot be built without a baseId.
        if (scopeId == null) {
            throw new Exception("Traverse query must include a baseId");
        }

        direction = traverse.isOutbound() ? "out" : "in";

        //Get the relation used in the traversals
        Id relId = traverse.getRelationId();
        relation = getNameAndKey(relId.getDictionary(), relId.getName());

        // MAXDEPTH 1 together with $depth = 1 keeps only the direct neighbours over the relation
        // and leaves out the start vertex.
        scope = "SELECT FROM (TRAVERSE " + direction + "('" + relation + "') FROM " + scopeId
                            + " MAXDEPTH 1) WHERE $depth = 1";

        Expression predicateExp = traverse.getPredicate();
        if (predicateExp != null) {
            containsEvalOn = containsEvalOn(predicateExp);
            if (containsEvalOn) {
                evalOnScope = "$scope";
                String predicate = translatePredicate(predicateExp);
                traversal = "SELECT EXPAND(intersect((" + predicate + "), " + evalOnScope
                                                        + ")) LET " + evalOnScope + " = (" + scope + ')';

            } else {
                String predicate = translatePredicate(predicateExp);
                // The scope already ends in a WHERE clause, so the predicate is joined to it with
                // AND.
                traversal = scope + " AND " + predicate;
            }
        } else {
            traversal = scope;
        }

        return traversal;
    }

    /**
     * Determines if a predicate contains an EvalOn statement
     * @param predicate the expression to parse.
     * @return if the predicate contains an EvalOn node.
     */
    private static boolean containsEvalOn(Expression predicate) {
        // 19 is the evalOn node type
        return predicate.getNodeType() == 19
                || (predicate instanceof BinaryExpression
                        && (containsEvalOn(((BinaryExpression) predicate).getLeft())
                        || containsEvalOn(((BinaryExpression) predicate).getRight())))
                || (predicate instanceof NotExpression
                        && containsEvalOn(((NotExpression) predicate).getExpression()));
    }

    /**
     * Takes in predicates and translates them into the where clause of the query.
     */
    private String translatePredicate(Expression predicate) throws ContextMissingException {
        StringBuilder predicateBuilder = new StringBuilder();
        visit(predicate, predicateBuilder);

        // 3 is the get tag node type
        if (predicate.getNodeType() == 3) {
            //equivalent to `Tag = true`, since we're casting the get tag node to boolean.
            predicateBuilder.append(" IS NOT NULL");
        }

        return predicateBuilder.toString();
    }

    /**
     * Takes in a node and determines what kind of node it is. Calls the method associated
     * with the node's nodeType.
     * @param node the node to evaluate.
     * @param builder the builder to append to.
     */
    private void visit(AstNode node, StringBuilder builder) throws ContextMissingException {
        switch (node.getNodeType()) {
            case 6: {
                visitAnd((AndExpression) node, builder);
                break;
            }

            case 7: {
                visitOr((OrExpression) node, builder);
                break;
            }

            case 8: {
                visitEqual((EqualExpression) node, builder);
                break;
            }

            case 9: {
                visitNotEqual((NotEqualExpression) node, builder);
                break;
            }

            case 20: {
                visitLike((LikeExpression) node, builder);
                break;
            }

            case 12: {
                visitGreater((GreaterExpression) node, builder);
                break;
            }

            case 13: {
                visitGreaterEq((GreaterOrEqualExpression) node, builder);
                break;
            }

            case 10: {
                visitLess((LessExpression) node, builder);
                break;
            }

            case 11: {
                visitLessEq((LessOrEqualExpression) node, builder);
                break;
            }

            case 15: {
                visitNot((NotExpression) node, builder);
                break;
            }

            case 4: {
                visitGetRelation((GetRelationExpression) node, builder);
                break;
            }

            case 5: {
                visitLiteral((LiteralExpression) node, builder);
                break;
            }

            case 14: {
                visitContext((ContextExpression) node, builder);
                break;
            }

            case 3: {
                visitGetTag((GetTagExpression) node, builder);
                break;
            }

            case 19: {
                visitEvalOn((EvalOnExpression) node, builder);
                break;
            }

            case 17: {
                visitTraverseIn((TraverseInExpression) node, builder);
                break;
            }

            case 18: {
                visitTraverseOut((TraverseOutExpression) node, builder);
                break;
            }

            default: {
                throw new IllegalStateException("Node " + node + " not supported");
            }
        }

    }

    /**
     * Appends the translated and predicate to the given builder.
     * @param and The node in the AST for the and predicate.
     */
    private void visitAnd(AndExpression and, StringBuilder builder) throws ContextMissingException {
        // When an evalOn appears anywhere in the predicate, every operand is a sub-select that
        // returns records, so AND becomes a set intersection. This flag is set once per query,
        // before translation starts.
        if (containsEvalOn) {
            String left = getLogicalSideTranslation(and.getLeft());
            String right = getLogicalSideTranslation(and.getRight());
            builder.append("SELECT EXPAND(intersect((").append(left).append("), (").append(right).append(")))");
        } else {
            getLogicalTranslation(and.getLeft(), " AND ", and.getRight(), builder);
        }
    }

    /**
     * Appends the translated or predicate to the given builder.
     * @param or The node in the AST for the or predicate.
     */
    private void visitOr(OrExpression or, StringBuilder builder) throws ContextMissingException {
        if (containsEvalOn) {
            String left = getLogicalSideTranslation(or.getLeft());
            String right = getLogicalSideTranslation(or.getRight());
            // unionall keeps duplicates; the outer SELECT DISTINCT(@RID) or DISTINCT(tag) built in
            // translateSelect removes them.
            builder.append("SELECT EXPAND(unionall((").append(left).append("), (").append(right).append(")))");
        } else {
            getLogicalTranslation(or.getLeft(), " OR ", or.getRight(), builder);
        }
    }

    /**
     * Gets the translation for a side of a logical operation.
     * @param side the side to translate.
     * @return the translation.
     * @throws ContextMissingException
     */
    private String getLogicalSideTranslation(Expression side) throws ContextMissingException {
        StringBuilder translation = new StringBuilder();
        // 3 is the get tag node type
        if (side.getNodeType() == 3) {
            appendEvalOnScopeSelect(translation);
            visitGetTag((GetTagExpression) side, translation);
            translation.append(" IS NOT NULL");
        } else {
            visit(side, translation);
        }
        return translation.toString();
    }

    /**
     * Appends the start of a select over the evalOn scope, up to and including its WHERE.
     * @param builder the builder to append to.
     */
    private void appendEvalOnScopeSelect(StringBuilder builder) {
        if (scopeId != null) {
            // With a scope, evalOnScope names the LET variable $scope, which has to be
            // expanded before it can be used as a source of records.
            builder.append("SELECT FROM (SELECT EXPAND(").append(evalOnScope).append(")) WHERE ");
        } else {
            builder.append("SELECT FROM ").append(evalOnScope).append(" WHERE ");
        }
    }

    /**
     * Appends the translated boolean operation to the given builder.
     * @param exp1 The node in the AST for the left side of the boolean predicate.
     * @param op The boolean operator.
     * @param exp2 The node in the AST for the right side of the boolean predicate.
     */
    private void getLogicalTranslation(Expression exp1, String op, Expression exp2, StringBuilder builder) throws ContextMissingException {
        builder.append('(');
        visit(exp1, builder);
        if (exp1.getNodeType() == 3) {
            //equivalent to `Tag = true`, since we're casting the get tag node to boolean.
            builder.append(" IS NOT NULL");
        }
        builder.append(op);
        visit(exp2, builder);
        if (exp2.getNodeType() == 3) {
            //equivalent to `Tag = true`, since we're casting the get tag node to boolean.
            builder.append(" IS NOT NULL");
        }
        builder.append(')');
    }

    /**
     * Handles where the context nodes are, replacing the context node with the
     * literal value of the context.
     * @param con the context to translate.
     */
    private void visitContext(ContextExpression con, StringBuilder builder) throws ContextMissingException{
        // A context node is assumed to wrap a getTag node; its key names the facet whose value
        // takes the node's place.
        GetTagExpression inner = (GetTagExpression)con.getExpression();
        String key = inner.getKey();


        //context could be null
        if (context == null) {
            throw new ContextMissingException("No context given to the translator.");
        } else {
            BObject bObj = context.getFacets().getFacet(key);
            if (bObj == null) {
                throw new ContextMissingException("No facet "+ key + " in the context given to the translator.");
            } else {
                // The facet value is fed back through visitLiteral, so it is typed or
                // parameterized like any other literal.
                LiteralExpression litExp = new LiteralExpression(bObj.toDataValue());
                //visit the newly created Literal Expression instead
                visit(litExp, builder);
            }
        }

    }

    /**
     * Handles the get relation node.
     * @param getR the node that has data about the getRelation.
     */
    private void visitGetRelation(GetRelationExpression getR, StringBuilder builder) {
        builder.append(getNameAndKey(getR.getNamespace(), getR.getKey()));
    }

    /**
     * Handles the get tag node.
     * @param getT the node that has the data about the getTag.
     */
    private void visitGetTag(GetTagExpression getT, StringBuilder builder) {
        builder.append(getNameAndKey(getT.getNamespace(), getT.getKey()));
    }

    /**
     * Appends the translated equal predicate to the given builder.
     * @param eq The node in the AST for the equal predicate.
     */
    private void visitEqual(EqualExpression eq, StringBuilder builder) throws ContextMissingException {
        getComparisonTranslation(eq.getLeft(), " = ", eq.getRight(), builder);
    }

    /**
     * Appends the translated not_equal predicate to the given builder.
     * @param neq The node in the AST for the not_equal predicate.
     */
    private void visitNotEqual(NotEqualExpression neq, StringBuilder builder)
            throws ContextMissingException {
        getComparisonTranslation(neq.getLeft(), " <> ", neq.getRight(), builder);
    }

    /**
     * Appends the translated greater predicate to the given builder.
     * @param grt The node in the AST for the greater predicate.
     */
    private void visitGreater(GreaterExpression grt, StringBuilder builder) throws ContextMissingException {
        getComparisonTranslation(grt.getLeft(), " > ", grt.getRight(), " < ", builder);
    }

    /**
     * Appends the translated greater_eq to the given builder.
     * @param goe The node in the AST for the greater_eq predicate.
     */
    private void visitGreaterEq(GreaterOrEqualExpression goe, StringBuilder builder) throws ContextMissingException {
        getComparisonTranslation(goe.getLeft(), " >= ", goe.getRight(), " <= " , builder);
    }

    /**
     * Appends the translated less predicate to the given builder.
     * @param less The node in the AST for the less predicate.
     */
    private void visitLess(LessExpression less, StringBuilder builder) throws ContextMissingException{
        getComparisonTranslation(less.getLeft(), " < ", less.getRight(), " > " , builder);
    }

    /**
     * Appends the translated less eq predicate to the given builder.
     * @param loe The node in the AST for the less eq predicate.
     */
    private void visitLessEq(LessOrEqualExpression loe, StringBuilder builder) throws ContextMissingException {
        getComparisonTranslation(loe.getLeft(), " <= ", loe.getRight(), " >= ", builder);
    }

    /**
     * Appends the translated like predicate to the given builder.
     * @param like The node in the AST for the like predicate.
     */
    private void visitLike(LikeExpression like, StringBuilder builder) throws ContextMissingException {
        getComparisonTranslation(like.getLeft(), " MATCHES ", like.getRight(), builder);
    }

    /**
     * Handles appending a comparison predicate to the builder.
     * @param exp1 the expression to translate and put on the left side.
     * @param op The operator for the comparison.
     * @param exp2 The expression to translate and put on the right side.
     * @param builder The builder to append to.
     * @throws ContextMissingException
     */
    private void getComparisonTranslation(Expression exp1, String op, Expression exp2, StringBuilder builder) throws ContextMissingException {
        getComparisonTranslation(exp1, op, exp2, null, builder);
    }

    /**
     *
     * @param exp1 the expression to translate and put on the left side.
     * @param op The operator for the comparison.
     * @param exp2 The expression to translate and put on the right side.
     * @param inverseOp The operator to use when exp2 is an EvalOn node.
     * @param builder The builder to append to.
     * @throws ContextMissingException
     */
    private void getComparisonTranslation(Expression exp1, String op, Expression exp2, String inverseOp, StringBuilder builder) throws ContextMissingException {
        int exp1NodeType = exp1.getNodeType();
        int exp2NodeType = exp2.getNodeType();
        // 19 is the evalOn node type
        if (exp1NodeType == 19 && exp2NodeType == 19) {
            throw new IllegalStateException("Both sides of an expression cannot be evalOn expressions");
        } else if (exp1NodeType == 19) {
            handleEvalOn((EvalOnExpression) exp1, op, exp2, builder);
        } else if (exp2NodeType == 19) {
            // The evalOn side is always written on the left, so operands swap when it is on the
            // right. An ordered comparison must then flip, for example 5 > evalOn becomes evalOn <
            // 5. Equality, inequality and MATCHES pass no inverse and keep their op.
            op = inverseOp != null ? inverseOp : op;
            handleEvalOn((EvalOnExpression) exp2, op, exp1, builder);
        } else if (containsEvalOn) {
            //handle nested comparison statements
            appendEvalOnScopeSelect(builder);
            visit(exp1, builder);
            builder.append(op);
            visit(exp2, builder);
        } else {
            visit(exp1, builder);
            builder.append(op);
            visit(exp2, builder);
        }
    }

    /**
     * Just calls {@link #handleEvalOn} without a comparison expression.
     * @param evalOn the evalOn node to handle.
     * @param builder the builder to append to.
     * @throws ContextMissingException
     */
    private void visitEvalOn(EvalOnExpression evalOn, StringBuilder builder) throws ContextMissingException {
        handleEvalOn(evalOn, null, null, builder);
    }

    /**
     * Handles an EvalOn node. If this is a nested comparison statement, it appends the translated
     * evalOn statement and the comparison statement to the builder. Otherwise it appends the
     * translated evalOn statement alone.
     * @param evalOn the evalOn node to translate.
     * @param op the string comparison operator or null.
     * @param right the expression to compare to or null.
     * @param builder the builder to append to.
     * @throws ContextMissingException
     */
    private void handleEvalOn(EvalOnExpression evalOn, String op, Expression right, StringBuilder builder) throws ContextMissingException {
        List<String> relationIds = getEvalOnRelationIds(evalOn);

        if (scopeId != null) {
            // With a scope, vertices in $scope are expanded forward along the relation chain,
            // filtered by the inner predicate, then expanded back. The closing parenthesis for
            // this nesting is appended after the predicate, below.
            builder.append("SELECT EXPAND(").append(getExpandBack(evalOn, relationIds)).append(") FROM (SELECT FROM (SELECT EXPAND(")
                   .append(getExpandForward(evalOn, relationIds)).append(") FROM (SELECT EXPAND(").append(evalOnScope).append("))) WHERE ");
        } else {
            // Without a scope, evalOnScope is "V", so every vertex is filtered first and the
            // result is then expanded back along the chain.
            builder.append("SELECT EXPAND(").append(getExpandBack(evalOn, relationIds)).append(") FROM ").append(evalOnScope).append(" WHERE ");
        }

        visit(evalOn.getExpression(), builder);
        // An op is only passed for a comparison that had an evalOn on one side; a bare getTag
        // predicate then gets " IS NOT NULL" so it keeps its boolean meaning.
        if (op != null) {
            //for nested comparison statements
            builder.append(op);
            visit(right, builder);
        } else if (evalOn.getExpression().getNodeType() == 3) {
            //for tags not nested in a comparison statement
            builder.append(" IS NOT NULL");
        }

        if (scopeId != null) {
            builder.append(')');
        }
    }

    /**
     * Converts the chained evalOn and traversal nodes into a list of relation ids.
     * @param evalOn the evalOn node to parse.
     * @return the list of relations.
     */
    private List<String> getEvalOnRelationIds(EvalOnExpression evalOn) {
        // The loop walks a chain of evalOn nodes whose targets are traverse nodes; each step's
        // traverse expression is either another evalOn or the final getRelation, so the declared
        // type changes from step to step and is held as Object.
        Object o = evalOn; //bypass the compiler type check
        List<String> relationIds = new ArrayList<>();
        // Relation ids are collected outermost first; the loop ends once the traverse expression
        // is no longer an evalOn node, after adding that last relation. A target that is not a
        // traverse-in node is cast as traverse-out, so any other target type fails with a
        // ClassCastException.
        while (((Expression) o).getNodeType() == 19) {
            Expression targetExpression = ((EvalOnExpression) o).getTarget();
            // 17 is the traverse in node type
            o = (targetExpression.getNodeType() == 17) ?
                    ((TraverseInExpression) targetExpression).getExpression() :
                    ((TraverseOutExpression) targetExpression).getExpression();
            relationIds.add(getRelationString((Expression) o));
        }

        return relationIds;
    }

    /**
     * Converts a relation expression to the relation tag name + key string.
     * @param expression the expression to parse (either an EVALON or GET_RELATION node).
     * @return the relation expression string.
     */
    private String getRelationString(Expression expression) {
        GetRelationExpression relationExpression;
        if (expression.getNodeType() == 19) {
            relationExpression = (GetRelationExpression) ((EvalOnExpression) expression).getExpression();
        } else {
            relationExpression = (GetRelationExpression) expression;
        }
        return getNameAndKey(relationExpression.getNamespace(), relationExpression.getKey());
    }

    /**
     * Builds the path from the matched vertices back toward the queried vertices, with the
     * direction opposite to the evalOn target's traverse direction. Only the outermost target
     * decides the direction, so every hop in the chain uses the same one.
     */
    private static String getExpandBack(EvalOnExpression evalOn, List<String> relationIds) {
        // 18 is the traverse out node type
        boolean out = evalOn.getTarget().getNodeType() == 18;
        String dir = out ? "in" : "out";

        StringJoiner relationIdJoiner = new StringJoiner(".");
        for (String relationId : relationIds) {
            relationIdJoiner.add(dir + "('" + relationId + "')" );
        }

        return relationIdJoiner.toString();
    }

    private static String getExpandForward(EvalOnExpression evalOn, List<String> relationIds) {
        boolean out = evalOn.getTarget().getNodeType() == 18;
        String dir = out ? "out" : "in";

        StringJoiner relationIdJoiner = new StringJoiner(".");
        // Forward expansion walks the relation ids in reverse, innermost first, so that
        // getExpandBack, which walks them in collected order, retraces the same path. For ids [a,
        // b] going out, forward is out('b').out('a') and back is in('a').in('b').
        ListIterator<String> iterator = relationIds.listIterator(relationIds.size());
        while (iterator.hasPrevious()) {
            relationIdJoiner.add(dir + "('" + iterator.previous() + "')" );
        }

        return relationIdJoiner.toString();
    }

    /**
     * Handles any literal nodes. For queries where literals can be numbers or booleans, those with literal
     * nodeTypes as long, double, integer, float, boolean, get encoded to a string and attached directly to a String Builder.
     * Any other literals will be set as a parameter in the parameter Map with the field as "literal_" + param after append to the parameter Map.
     *
     * @param node The literal node to visit.
     */
    private void visitLiteral(LiteralExpression node, StringBuilder builder) {
        String literal;
        try {
            BIDataValue nodeValue = node.getValue();
            Type nodeType = nodeValue.getType();

            // Booleans and numbers are written inline. All other values become named parameters
            // such as :literal_0, :literal_1, with the index taken from the map size, so each name
            // is unique within one visitor.
            if (nodeType == BBoolean.TYPE || nodeType.is(BNumber.TYPE)) {
                literal =  nodeValue.encodeToString();
                builder.append(literal);
            } else {
                String nodeValueStr;
                if (nodeType == BOrd.TYPE) {
                    // ORD literals are rewritten to their SystemDb form when they resolve to an
                    // Entity; otherwise the ORD text is used as it is.
                    nodeValueStr = resolveOrdLiteral((BOrd) nodeValue);
                } else {
                    nodeValueStr = nodeValue.encodeToString();
                }
                literal = "literal_" + parameters.size();
                parameters.put(literal, nodeValueStr);
                builder.append(':').append(literal);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Node value failed to be encoded.", e);
        }
    }

    private String resolveOrdLiteral(BOrd ord) {
        BObject bObject = null;
        try {
            // Failure to resolve is logged at FINE and not raised, so the literal falls back to
            // the given ORD.
            bObject = ord.resolve(base, context).get();
        } catch (Exception e) {
            BOrientSystemDb.getLogger().log(Level.FINE, e, () -> "Unable to resolve the Ord with base : " + base + " and context : " + context);
        }

        BOrd result = ord;
        if (bObject instanceof Entity) {
            try {
                result = BSystemDb.toSystemDbOrd((Entity) bObject);
            } catch (BSystemDb.InvalidEntityException e) {
                BOrientSystemDb.getLogger().log(Level.FINE, e, () -> "Unable to convert ORD: " + ord + " to a SystemDB ORD.");
            }
        } else if (bObject != null) {
            if (BOrientSystemDb.getLogger().isLoggable(Level.FINE)) {
                BOrientSystemDb.getLogger().fine(result + " resolved to a non Entity. It will pass through to the DB.");
            }
        }

        return result.toString();
    }

    /**
     * Appends a NOT expression to the builder.
     * @param not the not node to translate.
     * @param builder the builder to append to.
     * @throws ContextMissingException
     */
    private void visitNot(NotExpression not, StringBuilder builder) throws ContextMissingException {
        if (containsEvalOn) {
            // With an evalOn every operand is a sub-select of records, so NOT keeps the records of
            // the scope that its operand does not return.
            appendEvalOnScopeSelect(builder);
            builder.append("@rid NOT IN (").append(getLogicalSideTranslation(not.getExpression())).append(')');
        } else if (not.getExpression().getNodeType() == 3) {
            // NOT of a bare tag means the tag is absent, so it is written as IS NULL and not as NOT
            // (tag IS NOT NULL).
            visitGetTag((GetTagExpression) not.getExpression(), builder);
            builder.append(" IS NULL");
        } else {
            builder.append("NOT (");
            visit(not.getExpression(), builder);
            builder.append(')');
        }

    }

    /**
     * Appends a traverseIn expression to the builder.
     * @param in the traverseIn node to translate.
     * @param builder the builder to append to.
     * @throws ContextMissingException
     */
    private void visitTraverseIn(TraverseInExpression in, StringBuilder builder) throws ContextMissingException {
        traverseTranslation("in", in, builder);
    }

    /**
     * Appends a traverseOut expression to the builder.
     * @param out the traverseOut node to translate.
     * @param builder the builder to append to.
     * @throws ContextMissingException
     */
    private void visitTraverseOut(TraverseOutExpression out, StringBuilder builder) throws ContextMissingException {
        traverseTranslation("out", out, builder);
    }

    /**
     * Appends any nested tag traversals onto the expression.
     * @param prefix the prefix to append before the traversal query.
     * @param given the traversal node to start from.
     * @param builder the builder to append to.
     * @throws ContextMissingException
     */
    private void traverseTranslation(String prefix, AstNode given, StringBuilder builder) throws ContextMissingException {
        AstNode current = given;
        int nodeType = current.getNodeType();
        // 18 is traverse out, 17 is traverse in
        while (nodeType == 18 || nodeType == 17) {
            current = (nodeType == 18) ? ((TraverseOutExpression) current).getExpression() : ((TraverseInExpression) current).getExpression();
            nodeType = current.getNodeType();
            // 3 is get tag, 4 is get relation
            if (nodeType == 3 || nodeType == 4) {
                builder.append(prefix).append("('");
                visit(current, builder);
                builder.append("').");
                break;
            } else if (nodeType == 19) {
                builder.append(prefix).append("('");
                visit(((EvalOnExpression) current).getExpression(), builder);
                builder.append("').");
                current = ((EvalOnExpression) current).getTarget();
                nodeType = current.getNodeType();
            }
        }
    }

    /**
     * Gets the escaped name and key in the form {namespace}:{key}.
     * @param namespace the namespace of the name, or null.
     * @param key the key after the colon.
     * @return the escape name and key.
     */
    private String getNameAndKey(String namespace, String key) {
        // An empty or null namespace takes the context namespace when there is one; otherwise only
        // the key is escaped. For example, key "site" with context namespace "n" becomes the
        // escaped form of "n:site".
        if (namespace == null || namespace.isEmpty()) {
            if (contextNamespace == null) {
                return OrientSystemDbConnection.escapeToOrientForm(key);
            }
            namespace = contextNamespace;
        }

        return OrientSystemDbConnection.escapeToOrientForm(namespace + ':' + key);
    }

    /**
     * Parameters are filled only while getTranslation runs, so this map is complete only after
     * translation and has to be bound with the returned query text.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    private final Map<String, String> parameters = new HashMap<>();

    private final ORID scopeId;
    private boolean containsEvalOn;
    private String evalOnScope;
    private final Context context;
    private final BObject base;
    private final NeqlQuery query;
    private final String contextNamespace;

    private static class ContextMissingException extends Exception{
        ContextMissingException(String sMsg)
        {
            super(sMsg);
        }
    }
}
