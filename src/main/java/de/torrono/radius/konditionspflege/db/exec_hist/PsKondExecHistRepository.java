/*
 * Gives inherited JPA CRUD access to history rows, keyed by Integer id.
 */
package de.torrono.radius.konditionspflege.db.exec_hist;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PsKondExecHistRepository extends JpaRepository<PsKondExecHistEntity, Integer> {

}
