// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: a registry entry type for recipe formats.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
}
