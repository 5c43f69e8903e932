// Stand-in for Minecraft's Vec3Argument: three coordinates, each absolute (a whole x or z centred on its block) or ~relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public final class Vec3Argument implements ArgumentType<double[]> {
    private Vec3Argument() {
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        double[] parsed = context.getArgument(name, double[].class);
        Vec3 origin = context.getSource().getPosition();
        return new Vec3(coordinate(parsed, 0, origin.x), coordinate(parsed, 1, origin.y), coordinate(parsed, 2, origin.z));
    }

    private static double coordinate(double[] parsed, int axis, double origin) {
        return parsed[axis + 3] != 0.0D ? origin + parsed[axis] : parsed[axis];
    }

    // Holds x, y, z followed by one flag per axis: 1 where it was ~relative.
    @Override
    public double[] parse(StringReader reader) throws CommandSyntaxException {
        double[] parsed = new double[6];
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                parsed[axis + 3] = 1.0D;
                parsed[axis] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
            } else {
                int start = reader.getCursor();
                parsed[axis] = reader.readDouble();
                // As the game: a whole x or z means the middle of that block.
                if (axis != 1 && !reader.getString().substring(start, reader.getCursor()).contains(".")) {
                    parsed[axis] += 0.5D;
                }
            }
        }
        return parsed;
    }
}
