/*
 * A JPA entity for one condition row, identified by its id and keyed by price, manufacturer and
 * assortment, with a priority and a set of boolean flags. Its natural ordering mirrors the ORDER
 * BY of the repository's current-conditions query, so sorted entities come out in the same order
 * as the query returns them.
 */
package de.torrono.radius.konditionspflege.db.condition;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
public class ConditionEntity implements Comparable <ConditionEntity>
{
    @Id
    private Integer id;
    private String  preis;
    private String  hersteller;
    private String  sortiment;
    private int     prio;
    private boolean rabatt, prverw, zprverw, zusKon, zskonto, zentwbon, noCalculation;

    @Override
    public int compareTo( final ConditionEntity o )
    {
        // Only the argument is checked for null key fields; a null field on this instance would
        // throw when it is dereferenced below.
        if ( Objects.isNull( o ) || Objects.isNull( o.getPreis() ) || Objects.isNull( o.getHersteller() )
            || Objects.isNull( o.getSortiment() ) )
        {
            // A null or incomplete argument always compares as greater, so it sorts after this
            // entity.
            return -1;
        }
        // higher priority first, then manufacturer, assortment and price (case-insensitive)
        int result = Integer.compare( o.getPrio(), this.prio );
        if ( result == 0 )
        {
            result = this.hersteller.compareToIgnoreCase( o.getHersteller() );
            if ( result == 0 )
            {
                result = this.sortiment.compareToIgnoreCase( o.getSortiment() );
                if ( result == 0 )
                {
                    result = this.preis.compareToIgnoreCase( o.getPreis() );
                }
            }
        }
        return result;
    }
}
