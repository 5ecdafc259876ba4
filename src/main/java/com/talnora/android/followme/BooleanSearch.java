/*
 * Turns search text that uses AND, OR and NOT, or the &, | and ! symbols, into a SQL condition
 * template, and sorts each term into required or optional include and exclude lists.
 * setSearchString resets those lists and runs convertToQuery, which tokenizes the text and writes
 * [[n]] placeholders indexed into searchTerms. getQuery fills each placeholder with the escaped
 * term inside a caller's column clause, and score rates a field against the lists.
 * generateSyntaxTree, generateQueryTemplate and parseExpression form a second route through an
 * operator tree, a LIKE ? template and queryParams. setSearchString must run before getQuery or
 * score, whose fields start null.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BooleanSearch {
	public static final String COLUMN_NAME = "%%COLUMN_NAME%%";
	String searchString;
	String queryTemplate;
	String[] queryParams;
	
	/**
	 * Terms in input order with their typed case; placeholder [[n]] in queryTemplate refers to
	 * entry n.
	 */
	List<String> searchTerms;
	List<String> operands;
	/**
	 * Lowercased terms grouped by role, read by score to reward or veto a field.
	 */
	List<String> optionalExclude;
	List<String> optionalInclude;
	List<String> requiredExclude;
	List<String> requiredInclude;

	Expression syntaxTree;
	
	String localizedBooleanStringAnd;
	String localizedBooleanStringOr;
	String localizedBooleanStringNot;
	String localizedBooleanStringAmpersand;
	String localizedBooleanStringPipe;
	String localizedBooleanStringExclamation;
	
	/**
	 * Operator words are localized once here; getNextToken compares them with uppercased tokens,
	 * so a localized word containing lowercase letters never matches.
	 */
	public BooleanSearch(Context context){
		localizedBooleanStringAnd = SyncEngine.localizeString(context, "BooleanSearchAnd", "AND");
		localizedBooleanStringOr = SyncEngine.localizeString(context, "BooleanSearchOr", "OR");
		localizedBooleanStringNot = SyncEngine.localizeString(context, "BooleanSearchNot", "NOT");
		localizedBooleanStringAmpersand = SyncEngine.localizeString(context, "BooleanSearch&", "&");
		localizedBooleanStringPipe = SyncEngine.localizeString(context, "BooleanSearch|", "|");
		localizedBooleanStringExclamation = SyncEngine.localizeString(context, "BooleanSearch!", "!");
	}
	
	public void setSearchString(String query){
		searchString = query;
		parseSearchString();
	}
	
	public String getQuery(String columnTemplate){
		// Each placeholder is replaced in one pass over the template, so a term whose text looks
		// like a later placeholder is never replaced again.
		Matcher placeholder = Pattern.compile("\\[\\[(\\d+)\\]\\]").matcher(queryTemplate);
		StringBuffer ret = new StringBuffer();
		while(placeholder.find()){
			
			// sqlEscapeString quotes the term and doubles inner single quotes; the outer pair is
			// stripped so the column template does its own quoting, e.g. O'Neil becomes O''Neil.
			String term = DatabaseUtils.sqlEscapeString(searchTerms.get(Integer.parseInt(placeholder.group(1))));
			if(term.startsWith("'") && term.endsWith("'") ){
				term = term.substring(1, term.length() - 1);
			}
			
			String termQueryClause = columnTemplate.replace("[[@]]", term);
			// quoteReplacement keeps $ and backslash in a term from being read as group
			// references.
			placeholder.appendReplacement(ret, Matcher.quoteReplacement(termQueryClause));
		}
		placeholder.appendTail(ret);
		return ret.toString();
	}

	public String[] getQueryParams(){
		return queryParams;
	}


	public List<String> getSearchTerms() {
	  return this.searchTerms;
	}


	/**
	 * Scores a field according to included/excluded search terms
	 * @param field text to score
	 * @param defaultWeight score of a full match
	 * @return average score per search term
	 */
	public double score(String field, int defaultWeight){
		// Every non-empty term counts toward the divisor, found or not; e.g. weight 100, field
		// "apple pie" (length 9) and the optional prefix term "apple" give 50 + 5/9 × 50 ≈ 77.8,
		// divided by one term.
		int numTermsInField = 0;
		double score = 0;
		if(field == null) return 0;
		if(field.length() == 0) return 0;
		
		// Lowercased to match the role lists, and trimmed first so length is the value the
		// coverage ratios use.
		field = field.toLowerCase().trim();
		int length = field.length();
		double maxScore = defaultWeight;
		double fullMatch = maxScore/2;
		double approximateMatch = maxScore/4;
		
		for(String term : searchTerms){
			if(term == null || term.length() <=0) continue;
			numTermsInField++;
			term = term.toLowerCase().trim();
			if(field.contains(term)){
				if(field.startsWith(term)){
					// A required exclude found anywhere in the field vetoes it.
					if(requiredExclude.contains(term)){
						return 0;
					}
					
					if(optionalInclude.contains(term) || requiredInclude.contains(term) ){
						
						// A term equal to the whole field earns the full weight; a shorter prefix
						// earns half plus half scaled by coverage.
						if(term.length() == length){
							score += maxScore;
						}else{
							double portionMatched = (double)term.length()/length;
							score += (fullMatch + (portionMatched * fullMatch));
						}
						
					}
				}else{ //Term is found within!
					if(requiredExclude.contains(term)){
						return 0;
					}
					
					if(optionalInclude.contains(term) || requiredInclude.contains(term)){
						double portionMatched = (double)term.length()/length;
						// A match inside the field earns a quarter plus a quarter scaled by
						// coverage; terms in no include list add nothing.
						score += (approximateMatch + portionMatched * approximateMatch);
						continue;
					}
					
				}
			}else{
				// An absent required term vetoes the field, while an absent exclude term earns the
				// full weight.
				if(requiredInclude.contains(term)){
					return 0;
				}
				if(requiredExclude.contains(term) || optionalExclude.contains(term)){
					score += maxScore;
				}
			}
		}
		if(numTermsInField == 0){
			return 0;
		}
		return score/numTermsInField;
	}


	protected void parseSearchString(){
		searchTerms = new ArrayList<String>();
		operands =new ArrayList<String>();
		
		optionalExclude = new ArrayList<String>();
		optionalInclude = new ArrayList<String>();
		requiredExclude = new ArrayList<String>();
		requiredInclude = new ArrayList<String>();
		
		this.convertToQuery();
		
	}


	protected void convertToQuery(){
		searchTerms = new ArrayList<String>();

		if(searchString == null){
			queryParams = new String[0];
			syntaxTree = null;
			queryTemplate = "";
			return;
		}
		// A token is a quoted phrase or a run of non-spaces. getNextToken strips the quotes, so a
		// phrase becomes one term, and it skips the empty matches this pattern allows.
		Pattern tokenizer = Pattern.compile("(\".+?\"|\\S*)\\s*");
		Matcher tokenizerMatcher = tokenizer.matcher(searchString);

		List<Expression> expressionList = new ArrayList<Expression>();

		Expression temp;
		while((temp = getNextToken(tokenizerMatcher))!=null){
			expressionList.add(temp);
		}

		StringBuilder qt = new StringBuilder();

		int endIndex = expressionList.size()-1;
		Expression current;
		Expression next;
		Expression last = null;

		// Set by an operator and consumed by the next term to pick its role list, then cleared.
		boolean forceNot = false;
		boolean forceAnd = false;
		int i=0;
		while(i < expressionList.size()){
			current = expressionList.get(i);
			if(qt.length() > 0) qt.append(" ");
			next = (i < endIndex) ? expressionList.get(i+1) : null;

			// Stops at an operator that ends the input, is followed directly by AND or OR, or is an
			// AND or OR followed only by a last NOT, dropping it and everything after, so the
			// template never ends on a dangling operator.
			if(current.type > Expression.TERM && ( next == null ||
					(current.type > Expression.NOT && next.type > Expression.NOT  ) ||
					(current.type > Expression.NOT && next.type == Expression.NOT && i + 1 == endIndex) )   )
			{
				break; //next token must be operand, parentheses or term.
			}
			// A leading AND or OR joins nothing and is skipped.
			if(current.type > Expression.NOT && last == null){
				i++;
				continue;
			}

			if(current.type==Expression.TERM){
				// A first term before AND or NOT is required. In 'cat NOT dog', cat is a required
				// include, NOT gains an implicit AND, and dog is a required exclude, giving [[0]]
				// AND NOT [[1]].
				if(last==null && next != null && next.type != Expression.TERM && next.type!=Expression.OR ){
					forceAnd = true;
				}
				if(last != null && last.type == Expression.TERM ) {
					// Adjacent terms are joined by OR and the second becomes optional, so 'cat
					// dog' gives [[0]] OR [[1]].
					qt.append("OR ");
					forceAnd = false;
				}

				if( !forceNot )
				{
					if( forceAnd ){
						requiredInclude.add(current.value.toLowerCase());
					}else{
						optionalInclude.add(current.value.toLowerCase());
					}
				}else if( forceAnd )
				{
					requiredExclude.add(current.value.toLowerCase());
				}else
				{
					optionalExclude.add(current.value.toLowerCase());
				}

				searchTerms.add(current.value);
				qt.append("[["+Integer.toString(searchTerms.size()-1)+"]]" );
				forceNot = false;
				forceAnd = false;
			}else if(current.type == Expression.AND){
				qt.append("AND");
				forceAnd = true;
			}else if(current.type == Expression.NOT){
				//check for implied AND
				if(last != null && last.type < Expression.AND){
					qt.append("AND ");
					forceAnd = true;
				}
				qt.append("NOT");
				forceNot = true;
			}else{  //OR
				qt.append("OR");
				forceAnd = false;
			}
			i++;
			last = current;
		}
		queryTemplate = qt.toString();
	}
	/**
	 * Terms go on one stack and operators on another. An implicit OR is added between adjacent
	 * terms, and an implicit AND before a NOT that follows a term. Each term also yields a %term%
	 * query parameter.
	 */
	protected void generateSyntaxTree(){
		searchTerms = new ArrayList<String>();
		if(searchString == null){
			queryParams = new String[0];
			syntaxTree = null;
			return;
		}
		Pattern tokenizer = Pattern.compile("(\".+?\"|\\S*)\\s*");
		Matcher tokenizerMatcher = tokenizer.matcher(searchString);

		List<String> queryParams = new ArrayList<String>();
		Stack<Expression> operationStack = new Stack<Expression>();
		Stack<Expression> syntaxStack = new Stack<Expression>();

		Expression current;
		Expression last = null;

		//read tokens and add to stack, generating implicit boolean operators
		while((current = getNextToken(tokenizerMatcher))!=null){

			if(current.type > Expression.NOT){
				operationStack.add(current);
			}else{
				if(last != null && last.type < Expression.NOT){ //previous token was a term
					if(current.type == Expression.NOT){
						Expression temporaryOperand = new Expression();
						temporaryOperand.type = Expression.AND;
						operationStack.push(temporaryOperand);
					}else{
						Expression temporaryOperand = new Expression();
						temporaryOperand.type = Expression.OR;
						operationStack.push(temporaryOperand);
					}
				}
				if(current.type == Expression.NOT){
					operationStack.push(current);
				}else{
					searchTerms.add(current.value);
					queryParams.add("%"+current.value+"%");

					syntaxStack.push(current);
				}
			}

			last = current;
		}

		this.queryParams = queryParams.toArray(new String[queryParams.size()]);

		Expression operator;
		// Operators pop last-first. AND or OR takes the top node as its right child and the next
		// as its left, NOT takes one right child, and the result is pushed back. Operators still
		// left once no operand remains are dropped.
		while(operationStack.size() >0 && (operator = operationStack.pop())!=null){
			if(syntaxStack.size() < 1) break;
			if(operator.type > Expression.NOT){
				if(!syntaxStack.empty()){
					operator.right = syntaxStack.pop();
				}
				if(!syntaxStack.empty()){
					operator.left = syntaxStack.pop();
				}
				syntaxStack.push(operator);
			}else if(operator.type == Expression.NOT){
				if(!syntaxStack.empty()){
					operator.right = syntaxStack.pop();
				}
				syntaxStack.push(operator);
			}
		}

		if(!syntaxStack.empty())
			syntaxTree = syntaxStack.pop();
		else
			syntaxTree = null;

	}
	protected void generateQueryTemplate(){
		StringBuilder qt = new StringBuilder();
		if(syntaxTree != null)
			parseExpression(syntaxTree, qt, false, null);
		queryTemplate = qt.toString();
	}


	protected Expression getNextToken(Matcher matcher){
		Expression temp = null;

		// Empty matches are skipped until a real token; reaching the end returns null, which ends
		// the stream.
		if(matcher.find() ){
			String value = matcher.group(1).replace("\"", "").trim();
			while(value.length() < 1){
				if(!matcher.find()) return null;
				value = matcher.group(1).replace("\"", "").trim();
			}
			if(value.length() > 0){
				// Uppercasing lets and, And and AND all match, while terms keep their typed case.
				String upper = value.toUpperCase();
				temp = new Expression();

				if(localizedBooleanStringOr.equals(upper) || localizedBooleanStringPipe.equals(upper)){
					temp.type = Expression.OR;
				}else if(localizedBooleanStringAnd.equals(upper) || localizedBooleanStringAmpersand.equals(upper) ){
					temp.type = Expression.AND;
				}else if(localizedBooleanStringNot.equals(upper) || localizedBooleanStringExclamation.equals(upper) ){
					temp.type = Expression.NOT;
				}else{
					temp.type = Expression.TERM;
					temp.value = value;
				}
			}
		}

		return temp;
	}

    /**
     * The type constants are ordered so that type > TERM means an operator and type > NOT means
     * AND or OR, comparisons both parsers rely on.
     */
    private class Expression{
        public String value;

        public int type;

        public static final int TERM = 0;
        public static final int NOT = 1;
        public static final int AND = 2;
        public static final int OR = 3;

        Expression left;
        Expression right;

    }

	/**
	 * Renders the tree depth first: left child, operator, right child. Each leaf writes a
	 * COLUMN_NAME [NOT] LIKE ? clause and files its term by the parent's type. A left child's
	 * opening parenthesis goes at the start of the whole buffer.
	 */
	protected void parseExpression(Expression expr, StringBuilder qt, boolean reverseNot, Integer prevExpressionType){
		boolean forceNot = false;
		if(expr.type > Expression.TERM ){
			//recursively append to qt by going down left tree leaf first, then up, then to the right

			//left child
			if(expr.left != null){
				qt.insert(0, "(");
				parseExpression(expr.left, qt, reverseNot, expr.type);
				qt.append(")");
			}

			//directly to the right, we need a boolean operator
			if(expr.type == Expression.OR && expr.left != null && expr.right != null){
				qt.append(" OR ");
			}else if(expr.type == Expression.AND && expr.left != null && expr.right != null){
				qt.append(" AND ");
			}else if(expr.type == Expression.NOT && expr.right != null){
				forceNot = true;
			}

			//expression types can have only one value
			if(expr.right != null){
				// Under a NOT the parent's type passes through with reverseNot set, so in a AND
				// NOT b the term b becomes a required exclude.
				Integer nextExpressionType = forceNot ? prevExpressionType : expr.type;
				parseExpression(expr.right, qt, forceNot, nextExpressionType);
			}
		}else if(expr.value != null){
			qt.append(COLUMN_NAME);

			if(reverseNot){
				qt.append(" NOT ");
			}

			qt.append(" LIKE ? ");

			if(!reverseNot){
				// A leaf at the root or under AND is required; one under OR is optional.
				if(prevExpressionType == null || prevExpressionType == Expression.AND){
					requiredInclude.add(expr.value.toLowerCase());
				}else if(prevExpressionType == Expression.OR){
					optionalInclude.add(expr.value.toLowerCase());
				}
			}else{
				if(prevExpressionType == null || prevExpressionType == Expression.AND){
					requiredExclude.add(expr.value.toLowerCase());
				}else if(prevExpressionType == Expression.OR){
					optionalExclude.add(expr.value.toLowerCase());
				}
			}
		}
	}
}
