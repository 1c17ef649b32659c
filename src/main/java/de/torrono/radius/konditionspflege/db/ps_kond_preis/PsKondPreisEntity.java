/*
 * Maps one row of PS_KOND_PREIS: a set of price condition figures for a material number and GTIN,
 * usually built from a CsvEntity through createFrom. Every column is non-updatable, so JPA never
 * rewrites a stored row, and a changed figure set is saved as a new row with its own creation
 * time. Equality and hashing ignore the id and audit fields, while ordering uses only the creation
 * time.
 */
package de.torrono.radius.konditionspflege.db.ps_kond_preis;

import de.torrono.radius.konditionspflege.csv.CsvEntity;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "PS_KOND_PREIS")
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
@Data
public class PsKondPreisEntity implements Comparable<PsKondPreisEntity> {

    /**
     * Stays null until the database assigns it through an identity column on insert, which is why
     * createFrom passes null here.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(updatable = false, nullable = false)
    private Integer id;

    @Column(updatable = false, nullable = false)
    private LocalDateTime createdDate;

    @Column(updatable = false, nullable = false)
    private String createdBy;

    @Column(updatable = false, nullable = false)
    private boolean deleted;

    @Column(updatable = false, nullable = false)
    private String matnr;

    @Column(updatable = false, nullable = false)
    private String gtin;

    @Column(updatable = false, nullable = false)
    private double kb;

    @Column(updatable = false, nullable = false)
    private double rabatt;

    @Column(updatable = false, nullable = false)
    private double prverw;

    @Column(updatable = false, nullable = false)
    private double netwr;

    @Column(updatable = false, nullable = false)
    private double zprverw;

    @Column(updatable = false, nullable = false)
    private double zusKon;

    @Column(updatable = false, nullable = false)
    private double zskonto;

    @Column(updatable = false, nullable = false)
    private double zentwbon;

    @Column(updatable = false, nullable = false)
    private double znetnet;

    /**
     * Sets the current time, a fixed creator name and deleted false. Each CSV number is converted
     * with doubleValue, so a null number throws a NullPointerException. The values must follow
     * field order, because this uses the all-args constructor.
     */
    public static PsKondPreisEntity createFrom(CsvEntity csvEntity) {

        return new PsKondPreisEntity(
                null,
                LocalDateTime.now(),
                "KONDITIONSPFLEGE",
                false,
                csvEntity.getMatnr(),
                csvEntity.getGtin(),
                csvEntity.getKb().doubleValue(),
                csvEntity.getRabatt().doubleValue(),
                csvEntity.getPrverw().doubleValue(),
                csvEntity.getNetwr().doubleValue(),
                csvEntity.getZprverw().doubleValue(),
                csvEntity.getZuskon().doubleValue(),
                csvEntity.getZskonto().doubleValue(),
                csvEntity.getZentwbon().doubleValue(),
                csvEntity.getZnetnet().doubleValue()
        );
    }

    /**
     * Compares only matnr, gtin and the nine figures, so rows saved at different times with the
     * same prices are equal. A null matnr or gtin on this side gives false, even against itself.
     * Doubles use ==, so 0.0 equals -0.0 and NaN equals nothing.
     */
    @Override
    public boolean equals(Object o) {
        return !Objects.isNull(o) && o instanceof PsKondPreisEntity other &&
                (
                        !Objects.isNull(this.matnr) && this.matnr.equals(other.matnr) &&
                        !Objects.isNull(this.gtin) && this.gtin.equals(other.gtin) &&
                        this.kb == other.kb &&
                        this.rabatt == other.rabatt &&
                        this.prverw == other.prverw &&
                        this.netwr == other.netwr &&
                        this.zprverw == other.zprverw &&
                        this.zusKon == other.zusKon &&
                        this.zskonto == other.zskonto &&
                        this.zentwbon == other.zentwbon &&
                        this.znetnet == other.znetnet
                );
    }

    /**
     * Hashes exactly the eleven fields that equals reads, so equal entities give the same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(matnr, gtin, kb, rabatt, prverw, netwr, zprverw, zusKon, zskonto, zentwbon, znetnet);
    }

    /**
     * Sorts by createdDate ascending. A null date on this side returns -1 before the argument is
     * checked, so two null dates each report themselves as smaller.
     */
    @Override
    public int compareTo(PsKondPreisEntity o) {
        if (Objects.isNull(createdDate))
            return -1;
        if (Objects.isNull(o) || Objects.isNull(o.createdDate))
            return 1;
        return this.createdDate.compareTo(o.createdDate);
    }
}
