/**
 * Element of the array at slot 132 (GameScreen.sprites). The setup allocates the array
 * (ten slots) but no code stores or reads an element, so the class has no members.
 */
final class Entity {
}
