/*
 * Holds a fixed bank of multiple-choice items in three stages, plus the logic that decodes and
 * tallies a learner's answers for one stage. Each item is built once through the maths or physics
 * factory, which sets its subject and splits its options string. An answer state is one char per
 * item. read turns stored text into that array, and count and next take the array with the same
 * stage index, matching each slot to the pack item at the same position. Every static method
 * indexes PACKS directly, so stage must be 0, 1 or 2.
 */
package cn.syletia.reader;

import java.util.Arrays;

// 题库记录每个题的学科、知识点、题干、提示、选项、正确答案和解析，并读取和统计作答状态。
final class Deck {
    /**
     * Position i names the pack at PACKS[i], so the two arrays must keep the same order and
     * length.
     */
    static final String[] STAGES = {"初中", "高中", "本科"};

    // 按学段分组的题目数据都在这里维护。
    // 每条依次为：知识点、题干、提示、以 | 分隔的选项、正确选项的下标（从 0 开始）、解析。
    // 如果需要新增题目，照着已有格式加一行即可。
    private static final Deck[][] PACKS = {{
        newMathDeck("数轴与距离",
            "数轴上 A、B 的坐标分别是 −3 和 5。点 P 到 A、B 等距，P 的坐标是多少？",
            "点 P 是线段 AB 的中点。", "−1|1|2|4", 1,
            "AB 的长度为 5−(−3)=8。从 A 向右走 4 个单位就到 P，故坐标是 −3+4=1。距离 4 和坐标 1 的含义不同。"),
        newPhysicsDeck("平均速度",
            "沿直路向东走 120 m 用时 80 s，停留 20 s 后又向东走 60 m 用时 20 s。全程平均速度大小是多少？",
            "全程用时包括停留时间。", "1.5 m/s|1.8 m/s|2.25 m/s|3 m/s", 0,
            "总位移为 180 m，总时间为 80+20+20=120 s。两者相除为 1.5 m/s。若各段用时不同，应按用时给各段速度加权，停留段也要计入。"),
        newMathDeck("因式分解",
            "不直接计算平方，求 103²−97² 的值。",
            "两个数的平均数是 100。", "36|600|1 200|2 400", 2,
            "用平方差公式得到 (103−97)(103+97)=6×200=1 200。若只算差的平方，就漏掉了两数之和这个因子。"),
        newPhysicsDeck("液体压强",
            "形状不同的两个开口容器都装水。甲底距水面 8 cm，乙底距水面 12 cm。水对两底部的压强之比为多少？",
            "同种液体静止时，表压由竖直深度决定。", "3∶2|4∶9|1∶1|2∶3", 3,
            "水产生的压强 p=ρgh。两容器的 ρ、g 相同，所以压强之比为 8∶12=2∶3。若比较压力，还要知道底面积。"),
        newMathDeck("相似三角形",
            "同一时刻，1.6 m 高的直杆在水平地面上的影长为 2 m。另一竖直树木的影长为 7.5 m，树有多高？",
            "把太阳光线看作平行线。", "5.5 m|6 m|7.1 m|9.375 m", 1,
            "直杆和树分别与影子构成直角三角形。光线的倾角相同，两三角形相似。树高与影长之比为 1.6/2，树高为 7.5×0.8=6 m。"),
        newPhysicsDeck("电路与电功率",
            "6 Ω 与 12 Ω 两个定值电阻并联在同一电源两端。二者消耗电功率之比为多少？",
            "并联时电压相等，选择含电压和电阻的功率式。", "1∶2|1∶4|2∶1|4∶1", 2,
            "由 P=UI 和 I=U/R 可得 P=U²/R。在 U 相同时，功率与电阻成反比，所以 P₆/P₁₂=12/6=2。"),
        newMathDeck("一次函数",
            "直线 y=kx+2 经过点 (3,−4)。它与 x 轴的交点是什么？",
            "先代入已知点求斜率，再令 y=0。", "(1,0)|(−1,0)|(2,0)|(0,2)", 0,
            "−4=3k+2，所以 k=−2。令 −2x+2=0 得 x=1。(0,2) 是与 y 轴的交点。"),
        newPhysicsDeck("浮力条件",
            "密度均匀的木块漂浮在水面，体积的 3/4 浸没在水中。水的密度取 1 000 kg/m³，木块密度是多少？",
            "漂浮时浮力等于重力。", "250 kg/m³|500 kg/m³|1 000 kg/m³|750 kg/m³", 3,
            "水的密度×浸入体积×g=木块密度×总体积×g。浸入比例是 3/4，木块密度就是水的 3/4，即 750 kg/m³。"),
        newMathDeck("抽样与概率",
            "盒中有 2 个红球、3 个白球，除颜色外完全相同。随机连续取两个球，不放回。两球颜色不同的概率是多少？",
            "分成先红后白和先白后红。", "3/10|6/25|3/5|1/2", 2,
            "先红后白的概率是 (2/5)(3/4)=3/10，先白后红也是 3/10。两种顺序互斥，相加得 3/5。第二次抽球时盒里只剩 4 个球。"),
        newPhysicsDeck("杠杆平衡",
            "轻质水平杠杆在支点左侧 20 cm 处悬挂重 6 N 的物体。右侧 30 cm 处要施加多大的竖直向下的力才能平衡？",
            "比较两侧的力与力臂的乘积。", "4 N|6 N|9 N|12 N", 0,
            "竖直作用力与水平杆垂直，力臂正好等于标出的距离。由 6×20=F×30 得 F=4 N。较长的力臂可以配合较小的力。"),
        newMathDeck("二次函数",
            "当 x 在闭区间 [0,2] 内变化时，y=(x−3)²+1 的最小值是多少？",
            "顶点的横坐标在给定范围内吗？", "0|1|5|2", 3,
            "抛物线的顶点是 (3,1)，但 3 超过了右端点。区间内离 3 最近的数是 2，故 (x−3)² 最小为 1，y 最小为 2。"),
        newPhysicsDeck("比热容",
            "质量为 0.5 kg 的水吸收 21 kJ 的热量，没有热损失和物态变化。取水的比热容为 4 200 J/(kg·℃)，水温升高多少？",
            "先把 kJ 换成 J。", "5 ℃|10 ℃|20 ℃|42 ℃", 1,
            "由 Q=cmΔT 得 ΔT=21 000/(4 200×0.5)=10 ℃。热量和比热容的能量单位要统一。")
    }, {
        newMathDeck("指数与对数",
            "已知正数 a 满足 log₂a+log₂(a−2)=3。a 等于多少？",
            "先检查两个对数的定义域。", "−2|2|4|8", 2,
            "必须有 a>2。同底对数之和化成乘积的对数，得到 a(a−2)=8，即 (a−4)(a+2)=0。负根不满足定义域，因此取 4。"),
        newPhysicsDeck("位移图像",
            "质点沿直线运动，位置 x(t)=4t−t²，x 以 m 计，t 以 s 计。前 3 s 的路程是多少？",
            "先找瞬时速度变号的时刻。", "3 m|5 m|7 m|9 m", 1,
            "速度 v=4−2t，在 2 s 时由正转负。质点先从 x=0 到 x=4，再回到 x=3，所以路程为 4+1=5 m。位移大小只有 3 m。"),
        newMathDeck("数列求和",
            "等差数列中 a₃=7，a₉=25。前 11 项的和是多少？",
            "11 项关于第 6 项对称。", "176|160|198|352", 0,
            "对称项的均值相同，所以 a₆=(a₃+a₉)/2=16。前 11 项的平均值也等于 a₆，总和为 11×16=176。"),
        newPhysicsDeck("动量与能量",
            "质量为 m 的小车以速率 v 与静止的 3m 小车碰撞后粘在一起，水平外冲量可忽略。末动能占初动能的比例是多少？",
            "碰撞后两车有共同速度。", "1/16|1/2|3/4|1/4", 3,
            "动量守恒给出 mv=4mu，所以 u=v/4。末动能与初动能之比为 4(u/v)²=1/4。粘连碰撞并不保持机械能。"),
        newMathDeck("平面向量",
            "向量 a=(2,−1)，b=(1,3)。若 a+λb 与 b 垂直，λ 等于多少？",
            "垂直条件可写成数量积为 0。", "−1/10|1/10|−1|1", 1,
            "a·b=2−3=−1，b·b=1+9=10。因此 (a+λb)·b=−1+10λ=0，解得 λ=1/10。"),
        newPhysicsDeck("简谐运动",
            "弹簧振子做无阻尼简谐运动，振幅为 A。当位移为 A/2 时，其速率是最大速率的多少倍？",
            "用机械能守恒比较动能。", "1/2|1/4|√3/2|3/4", 2,
            "总能量为 kA²/2。此时弹性势能为总能量的 1/4，动能为 3/4。速率比是动能比的平方根，得到 √3/2。"),
        newMathDeck("导数与切线",
            "曲线 y=x³−3x 在 x=2 处的切线方程是什么？",
            "先确定切点和该点的导数。", "y=9x−16|y=9x+2|y=3x−4|y=12x−22", 0,
            "切点为 (2,2)，导数 y′=3x²−3 在 2 处的值是 9。因此 y−2=9(x−2)，展开得到 y=9x−16。"),
        newPhysicsDeck("交变电流",
            "正弦电流 i=2√2 sin(100πt) A 通过 5 Ω 的定值电阻。持续 1 s 产生多少热量？",
            "整周期内 sin² 的平均值是 1/2。", "10 J|40 J|80 J|20 J", 3,
            "1 s 恰有 50 个周期，电流有效值为 2 A。热量为 I²Rt=2²×5×1=20 J。峰值不能直接代入恒定电流的热量公式。"),
        newMathDeck("条件概率",
            "独立抛两枚均匀硬币。已知至少有一枚正面向上，两枚均为正面的概率是多少？",
            "先剔除与条件矛盾的有序结果。", "1/2|1/4|1/3|2/3", 2,
            "原样本空间有四个等可能结果。删去反反后，剩正正、正反、反正。只有正正满足目标，所以概率为 1/3。"),
        newPhysicsDeck("电磁感应",
            "一个面积为 0.02 m² 的 50 匝线圈处在方向垂直线圈平面的匀强磁场中。磁感应强度在 0.10 s 内从 0.20 T 均匀增至 0.50 T，感应电动势大小是多少？",
            "每匝磁通量的变化量为 SΔB。", "3 V|0.06 V|5 V|30 V", 0,
            "由法拉第电磁感应定律，电动势大小为 NSΔB/Δt=50×0.02×0.30/0.10=3 V。磁通量的变化率才直接决定电动势。"),
        newMathDeck("圆锥曲线",
            "椭圆 x²/25+y²/9=1 的焦点为 F₁、F₂。点 P 在椭圆上，若 PF₁=3，则 PF₂ 等于多少？",
            "椭圆上到两焦点的距离之和固定。", "2|5|8|7", 3,
            "长半轴 a=5，P 到两个焦点的距离之和为 2a=10。于是 PF₂=10−3=7。焦点间距离 2√(25−9)=8 与上述距离之和不同。"),
        newPhysicsDeck("波动与相位",
            "沿 x 轴正向传播的简谐横波波长为 0.8 m。同一时刻，沿传播方向相距 0.2 m 的两点，较远点相位滞后的最小正值是多少？",
            "距离占波长的比例等于迟到时间占周期的比例。", "π/4|π/2|π|2π", 1,
            "两点相距 1/4 波长，传播所需时间为 1/4 周期。因此较远点的相位滞后 2π×1/4=π/2。")
    }, {
        newMathDeck("极限与等价无穷小",
            "当 x→0 时，(eˣ−1−x)/x² 的极限是多少？",
            "一阶项抵消后，展开至少要保留到二阶。",
            "0|1|2|1/2", 3,
            "泰勒展开 eˣ=1+x+x²/2+o(x²)。减去 1+x 再除以 x² 得 1/2+o(1)。只用 eˣ−1 与 x 等价无法处理这里的相减。"),
        newPhysicsDeck("保守力场",
            "一维粒子的势能 U(x)=a(x²−b²)²，其中 a,b>0。粒子在 x=b 附近小振动的角频率是多少？质量为 m。",
            "把势能在平衡点附近保留到二阶。",
            "√(4ab²/m)|√(8ab²/m)|√(2ab²/m)|√(8ab/m)", 1,
            "U′=4ax(x²−b²)，U″=4a(3x²−b²)。在 b 处等效劲度为 8ab²。线性化方程 mξ″+8ab²ξ=0 给出角频率 √(8ab²/m)。"),
        newMathDeck("线性代数",
            "3×3 的实矩阵 A 满足 A²=A，且秩为 2。det(I+2A) 等于多少？",
            "把向量空间写成像空间与核的直和。",
            "9|3|6|0", 0,
            "对 y=Ax，有 Ay=A²x=y，故 A 在二维像空间上恒等，在一维核上为零。二者直和为整个空间，I+2A 的特征值是 3、3、1，乘积为 9。"),
        newPhysicsDeck("热力学",
            "一摩尔理想气体以温度 T 做可逆等温膨胀，体积由 V 变为 3V。气体的熵变是多少？",
            "等温理想气体内能不变，热量可由可逆功求得。",
            "0|3R|R ln 3|−R ln 3", 2,
            "可逆过程中 δQ=p dV=RT dV/V。积分 δQ/T 得 ΔS=R ln(3V/V)=R ln 3。气体熵增加，环境熵相应减少。"),
        newMathDeck("连续型概率",
            "随机变量 X 在区间 (0,1) 上的密度为 2x，区间外为 0。已知 X>1/2，求 X>3/4 的条件概率。",
            "使用分布函数 F(x)=x²。", "7/16|7/12|1/2|3/4", 1,
            "事件 X>3/4 包含在 X>1/2 中。条件概率等于 (1−9/16)/(1−1/4)=(7/16)/(3/4)=7/12。"),
        newPhysicsDeck("电磁场",
            "半径 R 的均匀带电实心球，总电荷 Q>0。真空中在距球心 R/2 处，电场强度大小是表面值的几倍？",
            "球内高斯面包围的电荷与半径的三次方成正比。",
            "1/8|1/4|2|1/2", 3,
            "高斯面内的电荷是 Q/8，面积是球表面积的 1/4。由 E×面积=包围电荷/ε₀ 得场强比 (1/8)/(1/4)=1/2。"),
        newMathDeck("微分方程",
            "初值问题 y′+2y=e⁻²ˣ，y(0)=1 的解是什么？",
            "两边同乘 e²ˣ，左边变为一个乘积的导数。",
            "(1−x)e⁻²ˣ|e⁻²ˣ|(1+x)e⁻²ˣ|e⁻²ˣ+x", 2,
            "乘积分因子后 (e²ˣy)′=1。从 0 积到 x 得 e²ˣy−1=x，故 y=(1+x)e⁻²ˣ。初值决定了积分常数。"),
        newPhysicsDeck("波动光学",
            "真空波长 λ 的单色光垂直入射宽度 a 的单缝，a>λ。远场衍射图样中第一级暗纹满足什么条件？",
            "把缝分成两半，比较两半中对应位置的光程差。",
            "a sin θ=λ|a sin θ=λ/2|a cos θ=λ|a tan θ=λ/2", 0,
            "当 (a/2)sin θ=λ/2 时，两半缝中对应位置的贡献相位相差 π，逐对抵消。由此得到 a sin θ=λ。"),
        newMathDeck("数值计算",
            "用显式欧拉法求 y′=−4y，初值非零，固定步长 h>0。要使数值解随步数趋于零，h 应满足什么条件？",
            "求出每一步的放大因子。",
            "0<h<1|0<h≤1/2|h>1/2|0<h<1/2", 3,
            "递推为 yₙ₊₁=(1−4h)yₙ。要有 |1−4h|<1，等价于 0<h<1/2。端点 h=1/2 的放大因子是 −1，会持续振荡。"),
        newPhysicsDeck("量子力学",
            "粒子处在宽度 L 的一维无限深势阱基态，势阱为 (0,L)。测得粒子在 (0,L/2) 的概率是多少？",
            "先判断基态概率密度的对称性。",
            "1/4|1/2|1/π|2/π", 1,
            "基态密度为 (2/L)sin²(πx/L)，关于 L/2 对称。总概率归一为 1，左右各占一半。概率密度的最大值在中心不改变这一结论。"),
        newMathDeck("实分析",
            "令 fₙ(x)=xⁿ，x∈[0,1]。其逐点极限 f 在 [0,1] 上与 fₙ 的一致距离 sup |fₙ−f| 等于多少？n 为正整数。",
            "留意上确界和最大值的区别。",
            "1|0|1/n|1−1/n", 0,
            "在 [0,1) 上 f=0，在 1 处 f=1。误差在端点 1 为 0，但从左靠近 1 可使 xⁿ 任意接近 1。因此上确界恒为 1，不一致收敛。"),
        newPhysicsDeck("狭义相对论",
            "一根杆沿自身长度方向以 0.6c 相对实验室匀速运动。杆的固有长度为 L₀。实验室系同时记录其两端位置，所得长度是多少？",
            "长度收缩因子是洛伦兹因子的倒数。",
            "0.6L₀|1.25L₀|0.8L₀|L₀", 2,
            "实验室系同时测量得到 L=L₀√(1−v²/c²)=L₀√0.64=0.8L₀。只有在杆的静止系测得的长度才是固有长度。")
    }};

    /**
     * The factory used sets this: 数学 for newMathDeck, 物理 for newPhysicsDeck.
     */
    final String subject;
    final String topic;
    final String question;
    final String hint;
    /**
     * Option texts in display order, split from the '|'-separated constructor argument. The answer
     * chars '0'–'3' in a state string refer to positions in this array.
     */
    final String[] options;
    /**
     * Zero-based index into options. count and next compare it with answer - '0', so a stored
     * answer of '2' is right exactly when this field is 2.
     */
    final int correct;
    final String why;

    /**
     * The constructor is private, so every instance comes from one of the two factories below.
     */
    private Deck(String subject, String topic, String question, String hint, String optionsText, int correct, String why) {
        this.subject = subject;
        this.topic = topic;
        this.question = question;
        this.hint = hint;
        // The limit -1 keeps trailing empty strings, so "a|b|" gives three options rather than
        // two. The option count therefore always equals the number of separators plus one.
        this.options = optionsText.split("\\|", -1);
        this.correct = correct;
        this.why = why;
    }

    /**
     * Only fixes the subject; every other argument passes through unchanged.
     */
    private static Deck newMathDeck(String topic, String question, String hint, String optionsText, int correct, String why) {
        return new Deck("数学", topic, question, hint, optionsText, correct, why);
    }

    /**
     * Same as the maths factory, with the subject fixed to 物理.
     */
    private static Deck newPhysicsDeck(String topic, String question, String hint, String optionsText, int correct, String why) {
        return new Deck("物理", topic, question, hint, optionsText, correct, why);
    }

    /**
     * Returns a copy of the stage's array, so a caller may reorder or overwrite slots without
     * changing PACKS. The Deck objects themselves are shared, not copied.
     */
    static Deck[] pack(int stage) {
        return PACKS[stage].clone();
    }

    // 作答状态每题一个字符：'-' 表示未作答，'0'–'3' 表示所选选项；格式不符时返回全部未作答。
    static char[] read(int stage, String text) {
        // The fallback starts as one '-' per item, so a missing or invalid state still has the
        // pack's length.
        char[] values = new char[PACKS[stage].length];
        Arrays.fill(values, '-');
        // Text is accepted only when its length matches the pack and every char is '-' or '0'–'3'.
        // For a 12-item stage, "1-2---------" passes, while null, an 11-char string, or one
        // containing '4' yields twelve '-'.
        if (text != null && text.length() == values.length && text.matches("[-0-3]+")) {
            // toCharArray returns a new array, so later edits by the caller never touch text.
            return text.toCharArray();
        }
        return values;
    }

    // 统计已作答的题数；correctOnly 为 true 时只统计答对的题。
    static int count(int stage, char[] values, boolean correctOnly) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            // The char widens to its code, so answer - '0' maps '0'..'3' to 0..3.
            int answer = values[i];
            // Unanswered slots are skipped in both modes, so without correctOnly the result is the
            // number of answered items.
            if (answer == '-') {
                continue;
            }
            // Example for stage 0: values starting "13" gives 2 answered. With correctOnly only
            // the first counts, because item 0's correct index is 1 and item 1's is 0. Each i
            // indexes PACKS[stage], so values must be no longer than that pack; read's output
            // always has exactly its length.
            if (!correctOnly || answer - '0' == PACKS[stage][i].correct) {
                count++;
            }
        }
        return count;
    }

    // 从 from 起循环查找下一题：correctOnly 为 true 时找答错的题，否则找未作答的题；找不到返回 -1。
    static int next(int stage, char[] values, int from, boolean correctOnly) {
        // Visits each slot exactly once, wrapping past the end. With 12 items and from = 10 the
        // order is 10, 11, 0, 1, …, 9, so from itself is checked first. An empty array skips the
        // loop and returns -1, and from must be non-negative or the remainder is negative.
        for (int step = 0; step < values.length; step++) {
            int index = (from + step) % values.length;
            int answer = values[index];
            // With correctOnly, a match is an answered slot whose digit differs from correct.
            // Unanswered slots are passed over, so once every given answer is right the search
            // returns -1 even if items remain blank.
            boolean match = correctOnly
                    ? answer != '-' && answer - '0' != PACKS[stage][index].correct
                    : answer == '-';
            if (match) {
                return index;
            }
        }
        // A full pass found no slot meeting the condition.
        return -1;
    }
}
