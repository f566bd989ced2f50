/*
 * Contract for entities backed by a JBox2D body, plus a contact callback interface.
 */
package lanrenex.tupsu.core.game.entities;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.contacts.Contact;

public interface PhysicsEntity {

	interface HasContactListener {
		void contact(PhysicsEntity block, Contact contact);
	}

	Body getBody();
}
