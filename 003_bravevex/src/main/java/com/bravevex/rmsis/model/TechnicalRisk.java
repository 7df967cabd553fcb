/*
 * Entity for table technical_risk, adding nothing to what it inherits.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="technical_risk")
public class TechnicalRisk extends WeightageEntity {
}
