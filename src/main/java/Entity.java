/**
 * Element of GameScreen.sprites. The setup allocates the array (ten elements) but no code stores
 * or reads an element, so the class has no members.
 */
final class Entity {
}
