/*
 * Feasibility entity whose fields all come from WeightageEntity; a name may repeat only with
 * different remove or unique_key values.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name="feasibility",uniqueConstraints = @UniqueConstraint(columnNames = {"name", "remove", "unique_key"}))
public class Feasibility extends WeightageEntity{

	private static final long serialVersionUID = 1L;
	
}
