/*
 * Holds one row of PriceRepository's native query, combining price fields with article data from
 * ARTIKEL.
 */
package de.torrono.radius.konditionspflege.db.price;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PriceEntity {
    @Id
    private Integer id;
    private String matnr;
    private double kb;
    private double rabatt;
    private double prverw;
    private double zprverw;

    private double zusKon;
    private double zskonto;
    private double zentwbon;
    private String hersteller;
    private String sortiment;
    private Double kalkek;
    private Double kalkek2;

    /**
     * Returns 0.0 instead of null when kalkek is unset, while the field itself stays null.
     */
    public Double getKalkek() {
        return Objects.isNull(kalkek) ? 0 : kalkek;
    }

    /**
     * Same null-to-0.0 rule as getKalkek.
     */
    public Double getKalkek2() {
        return Objects.isNull(kalkek2) ? 0 : kalkek2;
    }


}
