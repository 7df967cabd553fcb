/*
 * Builds SQL IN clauses from value collections, either as a Criterion wrapping raw SQL or as a
 * plain string. Both builders first strip nulls and fetch the dataSource bean through AppContext
 * to see whether the database is Oracle. On Oracle with 500 or more values, or on any database
 * with over 10000 values, the values are split into chunks, and the per-chunk IN lists are joined
 * inside one pair of parentheses.
 */
package com.bravevex.rmsis.hibernate;

import com.bravevex.Util;
import com.bravevex.rmsis.context.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.Criterion;

public class SQLRestrictions {
	protected static final Log log = LogFactory.getLog(SQLRestrictions.class);
	private static final int MAX_LIMIT = 500;
	private static final int ORACLE_CHUNK_SIZE = 250;
	private static final int ALL_CHUNK_SIZE = 10000;

   /**
    * Apply a "in" constraint to the named property
    * @param propertyName
    * @param values
    * @return Criterion
    */
   public static Criterion in(String propertyName, Object[] values) {
	   // The values are copied into an ArrayList because null removal in hasOracleRestrictions
	   // would fail on the fixed-size Arrays.asList list.
	   return in(propertyName, new ArrayList(Arrays.asList(values)));
   }

   /**
    * Apply a "in" constraint to the named property
    * @param propertyName
    * @param values
    * @return Criterion
    */
   public static Criterion in(String propertyName, Collection values) {
	   boolean hasOracleRestrictions = hasOracleRestrictions(values);
	   String sql = "";
	   propertyName = "{"+propertyName+"}";

	   // On Oracle, 600 values give chunks of 250, 250 and 100, producing "({p} IN (...) OR {p} IN
	   // (...) OR {p} IN (...))". Elsewhere, chunking starts only above 10000 values.
	   if(hasOracleRestrictions || ALL_CHUNK_SIZE < values.size()) {
    		Collection<List> lists = splitInToMultiples(values, hasOracleRestrictions);
    		boolean isFirst = true;
    		sql += "(";
    		for(Collection list : lists) {
    			if(! isFirst) {
    				sql += " OR ";
    			} else {
    				isFirst = false;
    			}
    			sql += propertyName.concat(" IN (" + Util.collectionToCSV(list, true) + ")");
    		}
    		sql += ")";
    	} else {
    		sql = propertyName.concat(" IN (" + Util.collectionToCSV(values, true) + ")");
    	}

	   return new CustomSQLCriterion(sql);
   }

   /**
    * Apply a constraint to sql query directly
    * @param propertyName
    * @param values
    * @return String
    */
   public static String inQuery(String propertyName, Collection values) {
	   return inQuery(propertyName, values, false);
   }

   /**
    * Apply a constraint to sql query directly
    * @param propertyName
    * @param values
    * @return String
    */
   public static String inQuery(String propertyName, Collection values, boolean hasNot) {
	   // Unlike in, the property name is written as given, with no braces.
	   boolean hasOracleRestrictions = hasOracleRestrictions(values);
	   StringBuilder sql = new StringBuilder("");

	   if(hasOracleRestrictions || ALL_CHUNK_SIZE < values.size()) {
    		Collection<List> lists = splitInToMultiples(values, hasOracleRestrictions);
    		boolean isFirst = true;
    		sql.append("(");
    		for(Collection list : lists) {
    			if(! isFirst) {
    				// a negated check must hold for every chunk
    				sql.append(hasNot ? " AND " : " OR ");
    			} else {
    				isFirst = false;
    			}
    			sql.append(propertyName);
    			if(hasNot) {
    				sql.append(" NOT");
    			}
    			sql.append(" IN (").append(Util.collectionToCSV(list, true)).append(")");
    		}
    		sql.append(")");
    	} else {
    		sql.append(propertyName);
			if(hasNot) {
				sql.append(" NOT");
			}
			sql.append(" IN (").append(Util.collectionToCSV(values, true)).append(")");
    	}

	   return sql.toString();
   }

   private static boolean hasOracleRestrictions(Collection values) {
	   // Nulls are removed from the caller's own collection, so the caller sees it shrink and the
	   // size checks count only non-null values.
	   values.removeAll(Collections.singleton(null));
	   DataSource dataSource = (DataSource)AppContext.getApplicationContext().getBean("dataSource");
	   // Only a type name equal to "oracle", ignoring case, counts as Oracle.
	   boolean isOracle = Util.getDatabaseType(dataSource, "mysql").toLowerCase().equals("oracle");
	   if(isOracle && (MAX_LIMIT <= values.size())) {
		   return true;
	   }
	   return false;
   }

   /**
    * Cuts a copy of the collection into consecutive sublists of 250 values (Oracle) or 10000
    * values. The sublists are views of that copy. For example, 520 values on Oracle give index
    * ranges 0-250, 250-500 and 500-520.
    */
   private static Collection<List> splitInToMultiples(Collection collection, boolean isOracle) {
           List list = new ArrayList(collection);
       	List<List> lists = new ArrayList<List>();
       	int size = list.size();
       	int fromIndex = 0, toIndex = 0, chunk = (isOracle)?ORACLE_CHUNK_SIZE:ALL_CHUNK_SIZE;
       	// The do-while runs at least once, so an empty collection yields one empty chunk.
       	do {
       		toIndex += chunk;
       		if(toIndex >= size) {
       			toIndex = size;
       		}
       		lists.add(list.subList(fromIndex, toIndex));
       		fromIndex = toIndex;
       	} while(toIndex < size);
       	return lists;
   }
}
