/**
 * 兵阵卡牌：BattleCanvas 读入关卡数据填写，BattleCanvas2 在战斗中读取
 */
class Card {
	byte kind; //头像类型，1-8
	byte frame; //地图上显示的士兵图片行
	byte cellCol; //所在列（cellGrid 的第一维）
	byte cellRow; //所在行
	byte infantry; //步兵数
	byte archers; //弓兵数
	byte cavalry; //骑兵数
	byte hasAttr; //是否为有属性卡牌
	byte attr; //属性：1风 2土 3水 4火
	byte attrLevel; //属性等级，乘以100为兵力
	byte attrBonus; //胜利后奖励的兵种，0-2
	String text; //名称
}
