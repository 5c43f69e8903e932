// Stand-in for Minecraft's Display entities; TextDisplay implements the mod's mixin accessor as Mixin would.
package net.minecraft.world.entity;

import dev.dravodor.mixin.TextDisplayAccessor;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public BillboardConstraints getBillboardConstraints() {
        return this.billboardConstraints;
    }

    public void setBillboardConstraints(BillboardConstraints billboardConstraints) {
        this.billboardConstraints = billboardConstraints;
    }

    public enum BillboardConstraints {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public static class TextDisplay extends Display implements TextDisplayAccessor {
        /**
         * Plain fields here; Minecraft keeps the text, line width, background and flags in the
         * entity's synched data, which sends changes to clients.
         */
        private Component text = Component.empty();
        private int lineWidth = 200;
        private int backgroundColor = 0x40000000;
        private byte flags;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public Component getText() {
            return this.text;
        }

        public void setText(Component text) {
            this.text = text;
        }

        public void setLineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
        }

        public int getBackgroundColor() {
            return this.backgroundColor;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        private byte getFlags() {
            return this.flags;
        }

        private void setFlags(byte flags) {
            this.flags = flags;
        }

        @Override
        public byte dravodor$getFlags() {
            return getFlags();
        }

        @Override
        public void dravodor$setFlags(byte flags) {
            setFlags(flags);
        }
    }
}
