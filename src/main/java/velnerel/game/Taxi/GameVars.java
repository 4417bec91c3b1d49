package velnerel.game.Taxi;

/**
 * The same static game state as var_ under the name some files use; static members reached
 * through this name are var_'s own.
 */
public class GameVars extends var_ {
}
