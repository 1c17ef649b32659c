/*
 * Maps one row of PS_KOND_EXEC_HISTORIE, which holds begin and end timestamps, a job number and
 * name, an error flag and optional text.
 */
package de.torrono.radius.konditionspflege.db.exec_hist;

import java.time.LocalDateTime;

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

@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "PS_KOND_EXEC_HISTORIE")
public class PsKondExecHistEntity {
    /**
     * The database assigns the id on insert through an identity column, so new rows are built with
     * a null id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(updatable = false, nullable = false)
    private Integer id;
    /**
     * Every column here is marked updatable = false, so JPA leaves them out of UPDATE statements
     * and a saved row keeps its values.
     */
    @Column(updatable = false, nullable = false)
    private LocalDateTime beginn;
    @Column(updatable = false, nullable = false)
    private LocalDateTime ende;
    @Column(updatable = false, nullable = false)
    private Integer jobNr;
    @Column(updatable = false, nullable = false, columnDefinition = "text")
    private String jobName;
    @Column(updatable = false, nullable = false)
    private boolean fehler;
    @Column(updatable = false, nullable = true, columnDefinition = "text")
    private String text;
}
